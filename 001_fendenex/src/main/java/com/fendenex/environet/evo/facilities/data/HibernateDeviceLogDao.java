package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.facilities.data.dto.DeviceLogDto;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Provides the JPA bindings for performing CRUD operations with DeviceLog entities in a relational database.
 */
public class HibernateDeviceLogDao {

  /**
   * Persists a new DeviceLog entity.
   * @param dl the entity to be persisted.
   * @param em the Entity Manager with a transaction to use to perform the persistence operation.
   * @return the persistent entity.
   */
  public DeviceLogDto create(DeviceLogDto dl, EntityManager em) {
    // persist makes dl managed in place; the insert happens at flush or commit.
    em.persist(dl);
    return dl;
  }

  /**
   * Reads a list of all persisted DeviceLog entities.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the list of persisted entities.
   */
  @SuppressWarnings("unchecked")
  public List<DeviceLogDto> find(EntityManager em) {
    return em.createQuery("SELECT deviceLog FROM DeviceLogDto deviceLog").getResultList();
  }

  /**
   * Reads a persistent DeviceLog entity by its ID.
   * @param id the ID of the entity to read.
   * @param em the Entity Manager with a transaction to use to perform the read operation.
   * @return the persistent entity, or null if no entity with the given ID exists.
   */
  public DeviceLogDto findById(long id, EntityManager em) {
    // Returns null rather than throwing when the ID does not exist.
    return em.find(DeviceLogDto.class, id);
  }

  /**
   * Updates a persistent DeviceLog entity.
   * @param dl the object describing the updates to be made to the persistent entity.
   * @param em the Entity Manager with a transaction to use to perform the update operation.
   */
  public void update(DeviceLogDto dl, EntityManager em) {
    // Copies dl's state onto the managed instance; dl stays detached, and an unknown entity is
    // inserted.
    em.merge(dl);
  }

  /**
   * Deletes a persistent DeviceLog entity by its ID.
   * @param id the ID of the entity to delete.
   * @param em the Entity Manager with a transaction to use to perform the delete operation.
   */
  public void delete(long id, EntityManager em) {
    // Loading first gives remove a managed instance and turns deleting a missing ID into a no-op.
    DeviceLogDto dl = em.find(DeviceLogDto.class, id);
    if (dl != null) {
      em.remove(dl);
    }
  }

}
