/*
 * Binds HibernateDao to ReportletEntity and adds a JPQL query that lists the reportlet group names
 * in use.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the {@link ReportletEntity} data access object.
 */
@Repository
public class HibernateReportletDao extends HibernateDao<ReportletEntity> {

    /**
     * The distinct group names of the reportlets, sorted.
     */
    public List<String> getGroupNames(EntityManager entityManager) {
        // Null groups are left out and duplicates collapse, so "x", "x" and null give ["x"]. The
        // query runs in the caller's EntityManager and transaction.
        return entityManager.createQuery("SELECT DISTINCT r.groupName FROM ReportletEntity r"
                + " WHERE r.groupName IS NOT NULL ORDER BY r.groupName", String.class).getResultList();
    }

    @Override
    protected Class getType() {
        return ReportletEntity.class;
    }
}
