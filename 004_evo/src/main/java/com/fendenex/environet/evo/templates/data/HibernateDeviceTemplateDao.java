/*
 * Looks up device template entities through JPA: findByName runs a JPQL query on the template name
 * with the caller's EntityManager, and getType gives the HibernateDao base its entity class.
 */
package com.fendenex.environet.evo.templates.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDeviceTemplateDao extends HibernateDao<DeviceTemplateEntity> {


    /**
     * Returns the first template whose name equals the argument, or null when none matches. The
     * query has no ORDER BY, so if names repeat, the database decides which row comes first.
     */
    public DeviceTemplateEntity findByName(String name, EntityManager entityManager) {
        DeviceTemplateEntity deviceTemplateEntity = null;
        String queryString = "SELECT deviceTemplate FROM DeviceTemplateEntity deviceTemplate " +
                "WHERE deviceTemplate.name = :templateName";

        Query query = entityManager.createQuery(queryString);
        query.setParameter("templateName", name);
        List<DeviceTemplateEntity> resultList = query.getResultList();

        if (resultList != null && !resultList.isEmpty()) {
            deviceTemplateEntity = resultList.get(0);
        }

        return deviceTemplateEntity;
    }

    @Override
    protected Class getType() {
        return DeviceTemplateEntity.class;
    }
}
