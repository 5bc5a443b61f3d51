/*
 * Looks up view entities with JPQL through an EntityManager supplied by the caller and returns
 * null when no row matches, by catching NoResultException. getType hands ViewEntity to the generic
 * base class.
 */
package com.fendenex.environet.evo.views.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.views.data.entity.ViewEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateViewDao extends HibernateDao<ViewEntity> {

    public ViewEntity findDefaultViewByViewSetId(String viewSetId, EntityManager em) {
        ViewEntity result = null;
        // Joins each view to its view set so the filter can use the set's id. If a set holds more
        // than one view flagged as default, getSingleResult throws NonUniqueResultException, which
        // is not caught here.
        Query query = em.createQuery("SELECT view FROM ViewEntity view JOIN view.viewSet viewSet WHERE viewSet.id = :viewSetId AND view.defaultView = TRUE");
        query.setParameter("viewSetId", viewSetId);
        try {
            result = (ViewEntity) query.getSingleResult();
        } catch (NoResultException ignored) {
        }
        return result;
    }


    /**
     * Matches the name across every view set, so two sets sharing a view name make getSingleResult
     * throw NonUniqueResultException.
     */
    public ViewEntity findByName(final String name, final EntityManager em) {
        ViewEntity result = null;
        Query query = em.createQuery("SELECT view FROM ViewEntity view WHERE view.name = :name");
        query.setParameter("name", name);
        try {
            result = (ViewEntity) query.getSingleResult();
        } catch (NoResultException ignored) {
        }
        return result;
    }

    /**
     * Narrows the name match to one view set, so equal names in different sets do not clash.
     */
    public ViewEntity findByNameAndViewSetId(String name, String viewSetId, EntityManager em) {
        ViewEntity result = null;
        Query query = em.createQuery("SELECT view FROM ViewEntity view JOIN view.viewSet viewSet WHERE viewSet.id = :viewSetId AND view.name = :name");
        query.setParameter("viewSetId", viewSetId);
        query.setParameter("name", name);
        try {
            result = (ViewEntity) query.getSingleResult();
        } catch (NoResultException ignored) {
        }
        return result;
    }

    /**
     * Tells the base class which entity class it handles.
     */
    @Override
    protected Class getType() {
        return ViewEntity.class;
    }

}
