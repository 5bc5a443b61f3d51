package com.fendenex.environet.evo.jobbatch.validatepointsjob.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity.ValidatePointsJobDetailsEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * 
 * This class provides the ability to create, edit, delete validate points job details.
 *
 */
@Repository
public class HibernateValidatePointsJobDetailsDao extends HibernateDao<ValidatePointsJobDetailsEntity> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.data.HibernateDao#getType()
	 */
	@Override
	protected Class getType() {
		return ValidatePointsJobDetailsEntity.class;
	}


	/**
	 * Gets the validate points job details of a job batch.
	 *
	 * @param jobBatchId the job batch id
	 * @param em the em
	 * @return the validate points job details
	 */
	@SuppressWarnings("unchecked")
	public List<ValidatePointsJobDetailsEntity> findByJobBatchId(String jobBatchId, EntityManager em) {
		// Matches through the jobBatch association's id. JPA's getResultList returns an empty
		// list, not null, when the batch has no details.
		String queryString = "select h from ValidatePointsJobDetailsEntity h where h.jobBatch.id = :jobBatchId";

		Query query = em.createQuery(queryString);

		query.setParameter("jobBatchId", jobBatchId);
		
		return query.getResultList();
	}

	
	/**
	 * Gets the validate points job details.
	 *
	 * @param jobId the job id
	 * @param em the em
	 * @return the validate points job details
	 */
	public ValidatePointsJobDetailsEntity findByJobId(String jobId, EntityManager em) {
		
		ValidatePointsJobDetailsEntity jobDetailsEntity = null;
		
		String queryString = "Select h from ValidatePointsJobDetailsEntity h where h.job.id = :jobId";
		
		Query query = em.createQuery(queryString);
		query.setParameter("jobId", jobId);
		
		@SuppressWarnings("unchecked")
		List<ValidatePointsJobDetailsEntity> resultList = query.getResultList();
		// Zero rows yields null, which callers must check. With several rows for one job id the
		// first one wins, and because the query has no ordering, which row that is is not fixed.
		if (resultList != null && resultList.size() > 0) {
			jobDetailsEntity = resultList.get(0);
		}
		return jobDetailsEntity;
	}

	/**
	 * Delete by job batch id.
	 *
	 * @param jobBatchId the job batch id
	 * @param em the em
	 */
	public void deleteByJobBatchId(String jobBatchId, EntityManager em) {
		// A bulk JPQL delete runs directly in the database and bypasses the persistence context,
		// so entities already loaded in em stay managed there.
		String queryString = "delete from ValidatePointsJobDetailsEntity as h where h.jobBatch.id = :jobBatchId";

		Query query = em.createQuery(queryString);

		query.setParameter("jobBatchId", jobBatchId);

		query.executeUpdate();
	}

	

}
