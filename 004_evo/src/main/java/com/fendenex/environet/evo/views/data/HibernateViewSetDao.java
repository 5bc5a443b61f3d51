/*
 * Persists view sets and finds the home view set, each through the EntityManager passed in by the
 * caller.
 */
package com.fendenex.environet.evo.views.data;

import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateViewSetDao {

    /**
     * persist makes the given instance managed, so the returned object is the same reference.
     */
    public ViewSetEntity create(ViewSetEntity viewSetEntity, EntityManager em) {
        em.persist(viewSetEntity);
        return viewSetEntity;
    }


    public ViewSetEntity findHomeViewSet(EntityManager em) {
        ViewSetEntity homeViewSetEntity = null;
        // getResultList is used here rather than getSingleResult. With several home sets, the
        // first row wins, and with no ORDER BY which row comes first is not fixed. No home set
        // gives null.
        Query query = em.createQuery("SELECT viewSet FROM ViewSetEntity viewSet WHERE viewSet.homeViewSet = true");
        List<ViewSetEntity> homeViewSetEntityList = query.getResultList();
        if (homeViewSetEntityList != null && homeViewSetEntityList.size() > 0) {
            homeViewSetEntity = homeViewSetEntityList.get(0);
        }
        return homeViewSetEntity;
    }
}
