/*
 * Data access for circuits. It adds lookups by name and device, and lists by rack, device, tenant
 * or the device's location. Each lookup inner-joins the related entity and matches on its id. The
 * find override runs the named query loadAllCollections first, then lets the base class load and
 * initialize every circuit. The list finders return query results directly and do not call
 * initialize.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCircuitDao extends HibernateDao<CircuitEntity> {

    @Override
    public List<CircuitEntity> find(EntityManager entityManager) {
        // preload collections before loading all circuits
        entityManager.createNamedQuery("loadAllCollections").getResultList();
        // The preload results are discarded. They only fill this EntityManager's persistence
        // context before super.find runs.
        return super.find(entityManager);
    }

    public CircuitEntity findByNameAndDevice(String name, String deviceId, EntityManager entityManager) {
        CircuitEntity circuitEntity = null;
        Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device " +
                "WHERE circuit.name = :name AND device.id = :deviceId");
        query.setParameter("name", name);
        query.setParameter("deviceId", deviceId);
        try {
            // Returns null when nothing matches. Two circuits with the same name on one device
            // raise NonUniqueResultException.
            circuitEntity = (CircuitEntity) query.getSingleResult();
        } catch (NoResultException e) {
            // not found
        }
        return circuitEntity;
    }

    public List<CircuitEntity> findByRack(String rackId, EntityManager entityManager) {
        // Inner join: circuits with no rack never match, and a null rackId matches nothing.
        Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.rack rack " +
                "WHERE rack.id = :rackId");
        query.setParameter("rackId", rackId);
        return (List<CircuitEntity>) query.getResultList();
    }

    public List<CircuitEntity> findByDevice(String deviceId, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device " +
                "WHERE device.id = :deviceId");
        query.setParameter("deviceId", deviceId);
        return (List<CircuitEntity>) query.getResultList();
    }

    public List<CircuitEntity> findByTenant(String tenantId, EntityManager entityManager) {
        Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.tenant tenant " +
                "WHERE tenant.id = :tenantId");
        query.setParameter("tenantId", tenantId);
        return (List<CircuitEntity>) query.getResultList();
    }

    public List<CircuitEntity> findByDeviceLocation(String locationId, EntityManager entityManager) {
        // Location is reached through circuit.device.location with inner joins. Circuits without a
        // device, or whose device has no location, are left out.
        Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device JOIN circuit.device.location location " +
                "WHERE location.id = :locationId");
        query.setParameter("locationId", locationId);
        return (List<CircuitEntity>) query.getResultList();
    }

    @Override
    protected Class getType() {
        return CircuitEntity.class;
    }

}
