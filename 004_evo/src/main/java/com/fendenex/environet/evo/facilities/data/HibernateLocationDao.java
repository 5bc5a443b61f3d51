/*
 * Data access for locations, with a lookup by exact name.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateLocationDao extends HibernateDao<LocationEntity> {

    public LocationEntity findByName(String name, EntityManager entityManager) {
        LocationEntity locationEntity = null;
        String queryString = "SELECT location FROM LocationEntity location WHERE location.name = :name";
        Query query = entityManager.createQuery(queryString);
        query.setParameter("name", name);
        // Reads a list instead of calling getSingleResult. No match gives null without an
        // exception, and duplicate names give whichever row the query returns first.
        List<LocationEntity> locationList = query.getResultList();
        if (locationList != null && !locationList.isEmpty()) {
            locationEntity = locationList.get(0);
        }
        return locationEntity;
    }

    @Override
    protected Class getType() {
        return LocationEntity.class;
    }
}
