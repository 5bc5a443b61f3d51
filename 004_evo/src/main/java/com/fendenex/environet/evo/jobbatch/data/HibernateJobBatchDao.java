/*
 * Returns the job batches whose acknowledged flag is false, on top of the generic HibernateDao
 * base for JobBatchEntity. Before returning, it loads each batch's jobs so they can still be read
 * later.
 */
package com.fendenex.environet.evo.jobbatch.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * The type Hibernate job batch dao.
 */
@Repository
public class HibernateJobBatchDao extends HibernateDao<JobBatchEntity> {
    public List<JobBatchEntity> findUnacknowledged(EntityManager entityManager) {
        Query query = entityManager.createQuery("Select j from JobBatchEntity j where j.acknowledged = false");
        List<JobBatchEntity> jobBatchEntityList = query.getResultList();

        if (jobBatchEntityList != null) {
           for (JobBatchEntity jobBatchEntity : jobBatchEntityList) {
               // Hibernate.initialize loads the lazy jobs collection while the entity manager is
               // open, so callers can read jobs after it closes.
               initialize(jobBatchEntity);
           }
        }

        return jobBatchEntityList;
    }

    @Override
    protected Class getType() {
        return JobBatchEntity.class;
    }

    @Override
    protected void initialize(JobBatchEntity jobBatchEntity) {
        Hibernate.initialize(jobBatchEntity.getJobs());
    }
}
