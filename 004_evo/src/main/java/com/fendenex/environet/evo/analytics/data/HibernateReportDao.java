/*
 * Binds HibernateDao to ReportEntity and adds a JPQL query that lists the report group names in
 * use.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the {@link ReportEntity} data access object. Removing a report
 * removes its reportlet containers with it.
 */
@Repository
public class HibernateReportDao extends HibernateDao<ReportEntity> {

    /**
     * The distinct group names of the reports, sorted.
     */
    public List<String> getGroupNames(EntityManager entityManager) {
        // Null groups are left out and duplicates collapse, so the groups "B", null, "A" and "B"
        // give ["A", "B"]. The query runs in the caller's EntityManager, so the caller owns the
        // transaction.
        return entityManager.createQuery("SELECT DISTINCT r.groupName FROM ReportEntity r"
                + " WHERE r.groupName IS NOT NULL ORDER BY r.groupName", String.class).getResultList();
    }

    @Override
    protected Class getType() {
        return ReportEntity.class;
    }
}
