/*
 * Data access for collections. It lists the ids of collections with no circuit: the left join
 * keeps collections that lack one, and the null-id test keeps only those.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCollectionDao extends HibernateDao<CollectionEntity> {

    public List<String> getCollectionIdsNoCircuits(EntityManager entityManager) {
        return entityManager.createQuery("SELECT collection.id FROM CollectionEntity collection LEFT JOIN collection.circuit circuit WHERE circuit.id is null")
                .getResultList();
    }

    @Override
    protected Class getType() {
        return CollectionEntity.class;
    }
}
