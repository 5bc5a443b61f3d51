/*
 * Data access for devices. It adds lookups by name and location, location, rack, and Modbus or
 * BACnet IP address. It also counts enabled networked devices and bulk-reassigns SNMP trap alarm
 * classes. The find override runs loadAllCollections before the inherited find. The list finders
 * return raw query results without calling initialize.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDeviceDao extends HibernateDao<DeviceEntity> {

    @Override
    public List<DeviceEntity> find(EntityManager entityManager) {
        // preload collections before loading all devices
        entityManager.createNamedQuery("loadAllCollections").getResultList();
        // The preload output is discarded. It only loads those entities into this EntityManager
        // before super.find.
        return super.find(entityManager);
    }

    public DeviceEntity findByNameAndLocation(String name, String locationId, EntityManager entityManager) {
        DeviceEntity deviceEntity = null;
        Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.location location " +
                "WHERE device.name = :name AND location.id = :locationId");
        query.setParameter("name", name);
        query.setParameter("locationId", locationId);
        try {
            // Returns null for no match. Duplicate names within one location throw
            // NonUniqueResultException.
            deviceEntity = (DeviceEntity) query.getSingleResult();
        } catch (NoResultException e) {
            // not found
        }
        return deviceEntity;
    }

    public List<DeviceEntity> findByLocation(String locationId, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.location location " +
                "WHERE location.id = :locationId");
        query.setParameter("locationId", locationId);
        return (List<DeviceEntity>) query.getResultList();
    }

    public List<DeviceEntity> findByRack(String rackId, EntityManager entityManager) {
        // DISTINCT stops a device from appearing once per circuit in the rack. Filtering on
        // circuit.rack.id drops the unmatched left-join rows, so devices without circuits in the
        // rack are excluded.
        Query query = entityManager.createQuery("SELECT DISTINCT device FROM DeviceEntity device " +
                "LEFT JOIN CircuitEntity circuit ON device.id = circuit.device.id " +
                "WHERE circuit.rack.id = :rackId");
        query.setParameter("rackId", rackId);
        return (List<DeviceEntity>) query.getResultList();
    }

    public List<DeviceEntity> findByModbusIp(String ipAddress, EntityManager entityManager) {
        // The protocol is fixed as a literal, so this and the BACnet query differ only in the
        // protocol value.
        Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.networkConfig networkConfig " +
                "WHERE networkConfig.ipAddress = :ipAddress AND networkConfig.networkProtocol = 'MODBUS'");
        query.setParameter("ipAddress", ipAddress);
        return (List<DeviceEntity>) query.getResultList();
    }

    public List<DeviceEntity> findByBacnetIp(String ipAddress, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.networkConfig networkConfig " +
                "WHERE networkConfig.ipAddress = :ipAddress AND networkConfig.networkProtocol = 'BACNET'");
        query.setParameter("ipAddress", ipAddress);
        return (List<DeviceEntity>) query.getResultList();
    }

    public long getEnabledNetworkedDeviceCount(EntityManager em) {
        // Counts devices that are enabled and also have a network config attached.
        Query query = em.createQuery("SELECT count(device) FROM DeviceEntity device WHERE device.enabled = TRUE AND device.networkConfig.id IS NOT NULL");
        Long count = (Long)query.getSingleResult();
        // Guards against a null count by returning 0.
        return count != null ? count : 0;
    }

    public void resetTrapAlarmClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        // Bulk JPQL update that bypasses the persistence context. SnmpNetworkConfigEntity
        // instances already loaded in this EntityManager keep the old alarm class until refreshed.
        Query query = em.createQuery("UPDATE SnmpNetworkConfigEntity snmpConfig SET snmpConfig.trapAlarmClass = :defaultAlarmClass WHERE snmpConfig.trapAlarmClass = :alarmClass");
        query.setParameter("defaultAlarmClass", defaultAlarmClass);
        query.setParameter("alarmClass", alarmClass);
        // executeUpdate needs an active transaction on the EntityManager.
        query.executeUpdate();
    }

    @Override
    protected Class getType() {
        return DeviceEntity.class;
    }

}
