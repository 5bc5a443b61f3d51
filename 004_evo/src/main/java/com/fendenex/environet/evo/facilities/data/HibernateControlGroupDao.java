/*
 * Data access for control groups, with a lookup by exact name.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.ControlGroupEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateControlGroupDao extends HibernateDao<ControlGroupEntity> {

    public ControlGroupEntity findByName(String name, EntityManager entityManager) {
        ControlGroupEntity controlGroupEntity = null;
        Query query = entityManager.createQuery("SELECT controlGroup FROM ControlGroupEntity controlGroup " +
                "WHERE controlGroup.name = :name");
        query.setParameter("name", name);
        try {
            // Returns null when no group has the name. If more than one does, getSingleResult
            // throws NonUniqueResultException, which is not caught.
            controlGroupEntity = (ControlGroupEntity) query.getSingleResult();
        } catch (NoResultException e) {
            // not found
        }
        return controlGroupEntity;
    }

    @Override
    protected Class getType() {
        return ControlGroupEntity.class;
    }
}
