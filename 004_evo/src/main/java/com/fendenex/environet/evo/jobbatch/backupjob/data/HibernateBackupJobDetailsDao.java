/*
 * Reads and bulk-deletes the backup details rows of one job batch with JPQL, always on the entity
 * manager the caller passes in, so both calls work inside that manager's transaction and
 * persistence context; the remaining storage operations come from HibernateDao.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.jobbatch.backupjob.data.entity.BackupJobDetailsEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * Creates, reads and deletes backup job details.
 */
@Repository
public class HibernateBackupJobDetailsDao extends HibernateDao<BackupJobDetailsEntity> {

	/**
	 * Names the entity class for the inherited HibernateDao operations; the raw Class return
	 * matches the overridden signature.
	 */
	@Override
	protected Class getType() {
		return BackupJobDetailsEntity.class;
	}

	/**
	 * Gets the backup job details of a job batch.
	 *
	 * @param jobBatchId the job batch id
	 * @param em the em
	 * @return the backup job details, empty when the batch has none
	 */
	@SuppressWarnings("unchecked")
	public List<BackupJobDetailsEntity> findByJobBatchId(String jobBatchId, EntityManager em) {
		// Matches through the id of the jobBatch association, so the batch entity itself never has
		// to be loaded.
		Query query = em.createQuery("select h from BackupJobDetailsEntity h where h.jobBatch.id = :jobBatchId");
		query.setParameter("jobBatchId", jobBatchId);
		return query.getResultList();
	}

	/**
	 * Deletes the backup job details of a job batch, in the database only: entities already
	 * loaded in em stay managed.
	 *
	 * @param jobBatchId the job batch id
	 * @param em the em
	 */
	public void deleteByJobBatchId(String jobBatchId, EntityManager em) {
		// One statement removes every matching row however many jobs the batch has; under JPA,
		// executeUpdate throws TransactionRequiredException when no transaction is active.
		Query query = em.createQuery("delete from BackupJobDetailsEntity as h where h.jobBatch.id = :jobBatchId");
		query.setParameter("jobBatchId", jobBatchId);
		query.executeUpdate();
	}
}
