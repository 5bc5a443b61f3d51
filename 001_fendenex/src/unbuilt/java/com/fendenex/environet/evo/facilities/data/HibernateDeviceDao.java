package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.facilities.data.dto.DeviceDto;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Provides the JPA bindings for performing CRUD operations with Device entities in a relational database.
 */
public class HibernateDeviceDao {

  /**
   * Persists a new Device entity.
   * @param d the entity to be persisted.
   * @param em the Entity Manager with a transaction to use to perform the persistence operation.
   * @return the persistent entity.
   */
  public DeviceDto create(DeviceDto d, EntityManager em) {
    // persist makes d managed in place, so the returned reference is the argument itself. The row
    // is written at flush or commit.
    em.persist(d);
    return d;
  }

  /**
   * Reads a list of all persisted Device entities.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the list of persisted entities.
   */
  @SuppressWarnings("unchecked")
  public List<DeviceDto> find(EntityManager em) {
    return em.createQuery("SELECT device FROM DeviceDto device").getResultList();
  }

  /**
   * Reads a persistent Device entity by its ID.
   * @param id the ID of the entity to read.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the persistent entity, or null if no entity with the given ID exists.
   */
  public DeviceDto findById(long id, EntityManager em) {
    // em.find returns null rather than throwing when no row has this ID.
    return em.find(DeviceDto.class, id);
  }

  /**
   * Reads a persistent Device entity by its name.
   * @param name the name of the entity to read.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the persistent entity, or null if no entity with the given name exists.
   */
  public DeviceDto findByName(String name, EntityManager em) {
    DeviceDto retVal = null;
    Query query = em.createQuery("SELECT device FROM DeviceDto device WHERE device.name = :deviceName");
    query.setParameter("deviceName", name);

    try {
      // NoResultException is caught below, so no match yields null. More than one matching name
      // raises NonUniqueResultException, which is not caught.
      retVal = (DeviceDto) query.getSingleResult();
    } catch (NoResultException e) {}

    return retVal;
  }

  /**
   * Reads a persistent Device entity by its mac address.
   * @param macAddress the mac address of the entity to read.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the persistent entity, or null if no entity with the given macAddress exists.
   */
  public DeviceDto findByMacAddress(String macAddress, EntityManager em) {
    DeviceDto retVal = null;
    // The inner join leaves out devices without a network config, so those never match.
    Query query = em.createQuery("SELECT device FROM DeviceDto device JOIN device.networkConfig networkConfig WHERE networkConfig.macAddress = :macAddress");
    query.setParameter("macAddress", macAddress);

    try {
      // As in findByName, no match yields null and several matches throw.
      retVal = (DeviceDto) query.getSingleResult();
    } catch (NoResultException e) {}

    return retVal;
  }

  /**
   * Reads a persistent Device entity by its ip address.
   * @param ipAddress the IP address of the entity to read.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the persistent entity, or null if no entity with the given ipAddress exists.
   */
  public DeviceDto findByIpAddress(String ipAddress, EntityManager em) {
    DeviceDto retVal = null;
    Query query = em.createQuery("SELECT device FROM DeviceDto device JOIN device.networkConfig networkConfig WHERE networkConfig.ipAddress = :ipAddress");
    query.setParameter("ipAddress", ipAddress);

    try {
      // No match yields null, and several devices sharing an address throw.
      retVal = (DeviceDto) query.getSingleResult();
    } catch (NoResultException e) {}

    return retVal;
  }

  /**
   * Obtains the distinct list of MAC addresses used by persistent Device entities.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the list of MAC addresses; null values are left out.
   */
  @SuppressWarnings("unchecked")
  public List<String> getMacAddresses(EntityManager em) {
    ArrayList<String> macAddresses = new ArrayList<>();
    List<String> dbResults =
        em.createQuery("SELECT DISTINCT macAddress FROM DeviceDto$DeviceNetworkConfigDto networkConfig").getResultList();
    // DISTINCT is applied in the database; configs without a MAC address give a null row, which is
    // dropped. The result may be empty but is never null.
    if (dbResults != null) {
      for (String macAddress : dbResults) {
        if (macAddress != null) {
          macAddresses.add(macAddress);
        }
      }
    }
    return macAddresses;
  }

  /**
   * Obtains the distinct list of IP addresses used by persistent Device entities.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the list of IP addresses; null values are left out.
   */
  @SuppressWarnings("unchecked")
  public List<String> getIpAddresses(EntityManager em) {
    ArrayList<String> ipAddresses = new ArrayList<>();
    List<String> dbResults =
        em.createQuery("SELECT DISTINCT ipAddress FROM DeviceDto$DeviceNetworkConfigDto networkConfig").getResultList();
    // Same null filtering as getMacAddresses, so devices without an IP address add nothing.
    if (dbResults != null) {
      for (String ipAddress : dbResults) {
        if (ipAddress != null) {
          ipAddresses.add(ipAddress);
        }
      }
    }
    return ipAddresses;
  }

  /**
   * Updates a persistent Device entity.
   * @param d the object describing the updates to be made to the persistent entity.
   * @param em the Entity Manager with a transaction to use to perform the update operation.
   */
  public void update(DeviceDto d, EntityManager em) {
    // merge copies d's state onto the managed instance and leaves d itself detached. A d with no
    // existing row is inserted.
    em.merge(d);
  }

  /**
   * Deletes a persistent Device entity.
   * @param d the object of the entity to be deleted.
   * @param em the Entity Manager with a transaction to use to perform the delete operation.
   */
  public void delete(DeviceDto d, EntityManager em) {
    // Null is ignored. em.remove needs a managed instance, so d must have been loaded through this
    // em.
    if (d != null) {
      em.remove(d);
    }
  }
}
