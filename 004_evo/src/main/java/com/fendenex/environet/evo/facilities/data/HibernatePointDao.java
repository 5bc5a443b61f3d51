package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * Point queries run on the entity manager each caller passes in; this class opens, closes and
 * commits nothing itself.
 */
@Repository
public class HibernatePointDao extends HibernateDao<PointEntity> {

    /**
     * The named query's rows are thrown away; it runs only for what it leaves loaded in the given
     * entity manager.
     */
    @Override
    public List<PointEntity> find(EntityManager entityManager) {

        // Load all collections before returning the points
        entityManager.createNamedQuery("loadAllCollections").getResultList();

        // Must stay after the named query and use the same entity manager, so the collections are
        // already in its persistence context when the points are read.
        return super.find(entityManager);
    }

    /**
     * Finds and returns the names and ids of the points associated with the specified collection
     *
     * @param collectionId        the collectionID to retrieve the points for
     * @param entityManager       the entity manager
     * @return                    a map of point name to point id
     */
    @SuppressWarnings("unchecked")
    public CaseInsensitiveMap<String,String> getPointNameToIdMapForCollection(String collectionId, EntityManager entityManager) {

        // Keys are point names and values are point ids; a repeated key keeps the id of the last
        // row put.
        CaseInsensitiveMap<String,String> pointNameToIdMap = new CaseInsensitiveMap<>();

        // The inner join drops points that have no collection; the select order, name then id,
        // must match the indexes read below.
        String hql = "SELECT point.name, point.id FROM PointEntity point JOIN point.collection collection WHERE collection.id = :collectionId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("collectionId", collectionId);

        List<Object[]> results = query.getResultList();
        // An empty result gives an empty map, never null.
        if(results != null) {
            for(Object[] result : results) {
                // Both columns are cast to String, so name and id must be string-typed fields of
                // PointEntity.
                pointNameToIdMap.put((String)result[0], (String)result[1]);
            }
        }

        return pointNameToIdMap;
    }

    /**
     * Bulk update: it goes straight to the database, skips the persistence context and needs an
     * active transaction. PointEntity instances already loaded keep the old alarm class until
     * refreshed. Only alarmClass is changed, never warningClass.
     */
    public void resetAlarmClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager entityManager) {
        String hql = "UPDATE PointEntity SET alarmClass = :defaultAlarmClass WHERE alarmClass = :alarmClass";
        Query query = entityManager.createQuery(hql);
        query.setParameter("defaultAlarmClass", defaultAlarmClass);
        query.setParameter("alarmClass", alarmClass);

        query.executeUpdate();
    }

    /**
     * Same as resetAlarmClass, for warningClass; a class used in both roles needs both calls
     * before it is fully replaced.
     */
    public void resetWarningClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager entityManager) {
        String hql = "UPDATE PointEntity SET warningClass = :defaultAlarmClass WHERE warningClass = :alarmClass";
        Query query = entityManager.createQuery(hql);
        query.setParameter("defaultAlarmClass", defaultAlarmClass);
        query.setParameter("alarmClass", alarmClass);

        query.executeUpdate();
    }

    /**
     * Finds and returns the list of points for the specified device
     *
     * @param deviceId      The device id
     * @param entityManager The entity manager
     * @return The found points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findByDevice(String deviceId, EntityManager entityManager) {

        // Reaches the device through collection.device; the inner joins drop points whose
        // collection has no device. Points reached through a circuit's device are matched by
        // findCircuitPointsByDevice.
        String hql = "SELECT point FROM PointEntity point JOIN point.collection collection " +
                "JOIN collection.device device WHERE device.id = :deviceId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("deviceId", deviceId);

        return query.getResultList();
    }

    /**
     * Finds and returns the list of points for the specified rack
     *
     * @param rackId        The rack id
     * @param entityManager The entity manager
     * @return              The found points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findByRack(String rackId, EntityManager entityManager) {

        String hql = "SELECT point FROM PointEntity point JOIN point.collection collection " +
                "JOIN collection.rack rack WHERE rack.id = :rackId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("rackId", rackId);

        return query.getResultList();
    }

    /**
     * Finds and returns the list of points for the specified group
     *
     * @param groupId       The group id
     * @param entityManager The entity manager
     * @return              Found points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findByGroup(String groupId, EntityManager entityManager) {

        // "group" is a reserved word in JPQL, so the alias is g.
        String hql = "SELECT point FROM PointEntity point JOIN point.collection collection " +
                "JOIN collection.group g WHERE g.id = :groupId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("groupId", groupId);

        return query.getResultList();
    }

    /**
     * Finds and returns the list of points for the specified tenant
     *
     * @param tenantId      The tenant id
     * @param entityManager The entity manager
     * @return  Found points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findByTenant(String tenantId, EntityManager entityManager) {

        String hql = "SELECT point FROM PointEntity point JOIN point.collection collection " +
                "JOIN collection.tenant t WHERE t.id = :tenantId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("tenantId", tenantId);

        return query.getResultList();
    }

    /**
     * Finds and returns the list of points for the specified collections
     *
     * @param collectionIds The list of collection ids
     * @param entityManager The entity manager
     * @return              Found points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findByCollection(List<String> collectionIds, EntityManager entityManager) {

        // point.collection.id is an implicit join; the whole list is bound to the single IN
        // parameter.
        String hql = "SELECT point FROM PointEntity point WHERE point.collection.id in :collectionIds";

        Query query = entityManager.createQuery(hql);
        query.setParameter("collectionIds", collectionIds);

        return query.getResultList();
    }

    /**
     * Finds and returns the list of circuit points for the specified device.
     *
     * @param deviceId      The device id
     * @param entityManager The entity manager
     * @return              Found circuit points
     */
    @SuppressWarnings("unchecked")
    public List<PointEntity> findCircuitPointsByDevice(String deviceId, EntityManager entityManager) {

        // Follows collection.circuit.device, a different path from findByDevice, which uses
        // collection.device.
        String hql = "SELECT point FROM PointEntity point JOIN point.collection collection " +
                "JOIN collection.circuit circuit JOIN circuit.device device WHERE device.id = :deviceId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("deviceId", deviceId);

        return query.getResultList();
    }

    /**
     * Finds the point with the specified name in the specified collection
     *
     * @param name                  the point name
     * @param collectionId          the point collection
     * @param entityManager         the entity manager
     * @return                      the found point, or null if not found
     */
    public PointEntity findByNameAndCollection(String name, String collectionId, EntityManager entityManager) {

        PointEntity pointEntity = null;

        String hql = "SELECT point FROM PointEntity point WHERE point.name = :name AND point.collection.id = :collectionId";

        Query query = entityManager.createQuery(hql);
        query.setParameter("name", name);
        query.setParameter("collectionId", collectionId);

        // More than one point with this name in the collection throws NonUniqueResultException;
        // only a missing point becomes null.
        try {
            pointEntity = (PointEntity)query.getSingleResult();
        }
        catch(NoResultException nre) {
            // Do nothing here
        }
        return pointEntity;
    }

    /**
     * Must name the same class as the PointEntity type parameter.
     */
    @Override
    protected Class getType() {
        return PointEntity.class;
    }
}
