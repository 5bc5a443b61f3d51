/*
 * Binds the generic HibernateDao to ArchivedReportEntity through getType; the find, findById,
 * update and delete calls that ArchivedReportService makes are inherited.
 */
package com.fendenex.environet.evo.analytics.data;

import com.fendenex.environet.evo.analytics.data.entity.ArchivedReportEntity;
import com.fendenex.environet.evo.data.HibernateDao;

import org.springframework.stereotype.Repository;

/**
 * Hibernate implementation of the {@link ArchivedReportEntity} data access object.
 */
@Repository
public class HibernateArchivedReportDao extends HibernateDao<ArchivedReportEntity> {

    @Override
    protected Class getType() {
        return ArchivedReportEntity.class;
    }
}
