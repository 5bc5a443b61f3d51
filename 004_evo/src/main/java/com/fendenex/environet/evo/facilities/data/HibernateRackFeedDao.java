package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.RackFeedEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateRackFeedDao extends HibernateDao<RackFeedEntity> {

    /**
     * Finds and returns the rack feed with the specified name
     *
     * @param name          The rack feed name
     * @param entityManager The entity manager
     * @return              The RackFeedEntity with the specified name, or null if not found
     */
    public RackFeedEntity findByName(String name, EntityManager entityManager) {

        RackFeedEntity rackEntity = null;

        String hql = "SELECT rackFeed FROM RackFeedEntity rackFeed WHERE rackFeed.name = :name";
        Query query = entityManager.createQuery(hql);
        query.setParameter("name", name);

        // No match returns null; two or more feeds with this name throw NonUniqueResultException,
        // which is not caught.
        try {
            rackEntity = (RackFeedEntity)query.getSingleResult();
        } catch(NoResultException nre) {
            // Do nothing here
        }
        return rackEntity;
    }

    /**
     * Must name the same class as the RackFeedEntity type parameter.
     */
    @Override
    protected Class getType() {
        return RackFeedEntity.class;
    }
}
