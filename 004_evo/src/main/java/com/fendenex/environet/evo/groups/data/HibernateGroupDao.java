/*
 * Looks up group entities through the HibernateDao base. The caller passes in the EntityManager,
 * so every query runs in the caller's transaction.
 */
package com.fendenex.environet.evo.groups.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateGroupDao extends HibernateDao<GroupEntity> {

    /**
     * The groups whose site is the given location.
     */
    public List<GroupEntity> findByLocation(String locationId, EntityManager entityManager) {
        // The inner join means groups with no location never match. An unknown id gives an empty
        // list.
        Query query = entityManager.createQuery("SELECT itemGroup FROM GroupEntity itemGroup " +
                "JOIN itemGroup.location location " +
                "WHERE location.id = :locationId");
        query.setParameter("locationId", locationId);
        return query.getResultList();
    }

    /**
     * Tells the base class which entity its generic operations load and save.
     */
    @Override
    protected Class getType() {
        return GroupEntity.class;
    }
}
