/*
 * Binds the generic HibernateDao base to JobEntity by returning that class from getType. It adds
 * no queries of its own.
 */
package com.fendenex.environet.evo.jobbatch.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;

import org.springframework.stereotype.Repository;

/**
 * The type Hibernate job dao.
 */
@Repository
public class HibernateJobDao extends HibernateDao<JobEntity> {
    @Override
    protected Class getType() {
        return JobEntity.class;
    }
}
