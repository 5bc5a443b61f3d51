/*
 * Data access for alarm classes, adding a check for whether an alarm class other than the given
 * one already uses a name.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateAlarmClassDao extends HibernateDao<AlarmClassEntity> {

    public boolean isDuplicateName(String name, String id, EntityManager entityManager) {
        // A null parameter would make the <> comparison unknown and match no rows. The empty
        // string lets a new record be checked against all existing names.
        if (id == null) {
            id = "";
        }
        Query query = entityManager.createQuery("SELECT alarmClass FROM AlarmClassEntity alarmClass WHERE alarmClass.name = :name AND alarmClass.id <> :id");
        query.setParameter("name", name);
        query.setParameter("id", id);
        AlarmClassEntity alarmClassEntity = null;
        try {
            // Only NoResultException is caught. If two or more other records share the name,
            // getSingleResult throws NonUniqueResultException.
            alarmClassEntity = (AlarmClassEntity) query.getSingleResult();
        } catch (NoResultException e) {
            // not found
        }
        return alarmClassEntity != null;
    }

    @Override
    protected Class getType() {
        return AlarmClassEntity.class;
    }

}
