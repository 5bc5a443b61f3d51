/*
 * Generic base for data-access objects that run JPA operations against the entity class a subclass
 * returns from getType. The class's simple name is used as the entity name in each JPQL string.
 * Every method works inside the caller's EntityManager, so the caller owns the transaction.
 * findById, find and findByIdList pass each loaded object to the initialize hook. delete loads the
 * record and runs beforeDelete before removing it. Both hooks do nothing unless a subclass
 * overrides them.
 */
package com.fendenex.environet.evo.data;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;

public abstract class HibernateDao<T> {

    /**
     * Convenience method to check whether an entity exists with a given id.  Does not pull back any associations.
     */
    public boolean existsById(String id, EntityManager em) {
        // A null id answers false without running a query.
        if (id == null) {
            return false;
        }
        Query query = em.createQuery("SELECT count(t) FROM " + this.getType().getSimpleName() + " t WHERE t.id = :id");
        query.setParameter("id", id);
        Long count = (Long)query.getSingleResult();
        return count != null && count > 0;
    }

    public T create(T o, EntityManager em) {
        em.persist(o);
        return o;
    }

    public List<T> find(EntityManager em) {
        List<T> oList = em.createQuery("Select t from " + this.getType().getSimpleName() + " t").getResultList();
        if (oList != null) {
            for (T o : oList) {
                initialize(o);
            }
        }
        return oList;
    }

    public List<T> findByIdList(List<String> ids, EntityManager em) {
        // A null or empty id list returns null, not an empty list, so callers must check for null.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        Query query = em.createQuery("Select t from " + this.getType().getSimpleName() + " t where t.id in :ids");
        query.setParameter("ids", ids);
        List<T> oList = query.getResultList();
        if (oList != null) {
            for (T o : oList) {
                initialize(o);
            }
        }
        return oList;
    }

    public T findById(String id, EntityManager em) {
        if (id == null) {
            return null;
        }
        T o = (T) em.find(this.getType(), id);
        if (o != null) {
            initialize(o);
        }
        return o;
    }

    /**
     * The simple name of this class is put straight into the JPQL strings above, so it must match
     * the mapped entity name or those queries fail.
     */
    protected abstract Class getType();

    protected void initialize(T o) {
        return;
    }

    public void update(T o, EntityManager em) {
        em.merge(o);
    }

    public void delete(String id, EntityManager em) {
        if (id == null) {
            return;
        }
        // The record is loaded first because remove needs a managed instance. An id with no row is
        // ignored without error.
        T record = (T) em.find(this.getType(), id);
        if (record != null) {
            beforeDelete(record, em);
            em.remove(record);
        }
    }

    protected void beforeDelete(T o, EntityManager em) {
        return;
    }
}
