/*
 * Adds rack lookups by name and location, by location alone, and by the device on its circuits to
 * the generic entity access. Before a rack is deleted, circuits that point at it are cleared.
 * Every query runs on the EntityManager the caller supplies.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateRackDao extends HibernateDao<RackEntity>
{
    @Override
    protected Class getType()
    {
        // Tells the base class which entity type its generic operations work on.
        return RackEntity.class;
    }

    @Override
    public List<RackEntity> find(EntityManager entityManager)
    {
        // Force collections to load
        entityManager.createNamedQuery("loadAllCollections").getResultList();
        return super.find(entityManager);
    }

    public RackEntity findByNameAndLocation(String name, String locationId, EntityManager entityManager)
    {
        RackEntity rackEntity = null;
        Query query = entityManager.createQuery("SELECT rack FROM RackEntity rack " +
                "JOIN rack.location location " +
                "WHERE rack.name = :name " +
                "AND location.id = :locationId");
        query.setParameter("name", name);
        query.setParameter("locationId", locationId);
        try
        {
            // Rack names are looked up within one location; more than one match there makes
            // getSingleResult throw, and that is not caught.
            rackEntity = (RackEntity) query.getSingleResult();
        }
        catch (NoResultException e)
        {
            // No result expected in some cases
        }

        // The result is null when no rack in the location has this name.
        return rackEntity;
    }

    public List<RackEntity> findByLocation(String locationId, EntityManager entityManager)
    {
        Query query = entityManager.createQuery("SELECT rack FROM RackEntity rack " +
                "JOIN rack.location location " +
                "WHERE location.id = :locationId");
        query.setParameter("locationId", locationId);
        return query.getResultList();
    }

    public List<RackEntity> findByDevice(String deviceId, EntityManager entityManager)
    {
        // The WHERE clause on circuit.device discards racks without circuits, so only racks wired
        // to the device return. DISTINCT keeps a rack with several such circuits to one entry.
        Query query = entityManager.createQuery("SELECT DISTINCT rack FROM RackEntity rack " +
                "LEFT JOIN CircuitEntity circuit ON rack.id = circuit.rack.id " +
                "WHERE circuit.device.id = :deviceId");
        query.setParameter("deviceId", deviceId);
        return query.getResultList();
    }

    @Override
    protected void beforeDelete(RackEntity rack, EntityManager entityManager)
    {
        // Clear the rack reference on circuits
        Query deleteQuery = entityManager.createQuery("UPDATE CircuitEntity circuit SET circuit.rack = null, circuit.rackFeed = null WHERE circuit.rack.id = :rackId");
        deleteQuery.setParameter("rackId", rack.getId());
        // This runs before the rack row is removed, so no circuit still references it when the
        // delete happens.
        deleteQuery.executeUpdate();
    }

}
