/*
 * Connects backup jobs to the generic job batch handling for the BACKUP batch type. It converts
 * BackupJobDto to BackupJobDetailsEntity and back, one field at a time, and reads, stores and
 * deletes the details through HibernateBackupJobDetailsDao. It also creates a BackupJobThread for
 * each job. Every data call uses the entity manager handed in by its caller, and the do-prefixed
 * hooks receive null input without failing.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.svc;

import com.fendenex.environet.evo.jobbatch.backupjob.data.HibernateBackupJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.backupjob.data.entity.BackupJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Keeps the details of backup jobs: the name of the backup each one writes.
 */
@Service
public class BackupJobDetailsService extends JobDetailsService {

	/**
	 * The only data access this service uses; Spring supplies it through the constructor.
	 */
	private final HibernateBackupJobDetailsDao hibernateBackupJobDetailsDao;

	public BackupJobDetailsService(HibernateBackupJobDetailsDao hibernateBackupJobDetailsDao) {
		this.hibernateBackupJobDetailsDao = hibernateBackupJobDetailsDao;
	}

	/**
	 * Marks this service as the one that handles batches of type BACKUP.
	 */
	@Override
	public JobBatchType getJobBatchType() {
		return JobBatchType.BACKUP;
	}

	/**
	 * The cast holds for jobs read through JobBatchDto's JSON deserializer, which maps BACKUP
	 * batches to BackupJobDto; any other JobDto subtype fails with ClassCastException.
	 */
	@Override
	protected JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext) {
		return new BackupJobThread((BackupJobDto) jobDto, applicationContext);
	}

	/**
	 * Removes every backup details row of the batch in a single statement rather than loading and
	 * removing entities one by one.
	 */
	@Override
	public void deleteJobDetails(String jobBatchId, EntityManager em) {
		hibernateBackupJobDetailsDao.deleteByJobBatchId(jobBatchId, em);
	}

	/**
	 * Returns an empty list, not null, when the batch has no backup details, since the query's
	 * getResultList gives one.
	 */
	@Override
	protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em) {
		return hibernateBackupJobDetailsDao.findByJobBatchId(jobBatchId, em);
	}

	/**
	 * A null entity gives a null dto and stores nothing; otherwise the entity is created through
	 * the DAO first, and convertToJobDto then builds the dto that is returned.
	 */
	@Override
	protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em) {
		JobDto jobDto = null;

		if (jobDetailsEntity != null) {
			// Every entity given to this service is the backup subtype.
			BackupJobDetailsEntity backupJobDetailsEntity = (BackupJobDetailsEntity) jobDetailsEntity;
			hibernateBackupJobDetailsDao.create(backupJobDetailsEntity, em);
			jobDto = convertToJobDto(backupJobDetailsEntity);
		}

		return jobDto;
	}

	/**
	 * Copies only backupName and includeHistories; the common JobDto fields such as id, status and
	 * message are not set here.
	 */
	@Override
	protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity) {
		BackupJobDto backupJobDto = null;

		if (jobDetailsEntity != null) {
			BackupJobDetailsEntity backupJobDetailsEntity = (BackupJobDetailsEntity) jobDetailsEntity;
			backupJobDto = new BackupJobDto();
			backupJobDto.setBackupName(backupJobDetailsEntity.getBackupName());
			backupJobDto.setIncludeHistories(backupJobDetailsEntity.isIncludeHistories());
		}

		return backupJobDto;
	}

	/**
	 * Builds a new, unsaved entity from the dto's two backup fields; jobEntity, jobBatchId and em
	 * are not used by this type, and a null dto gives null.
	 */
	@Override
	protected JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em) {
		BackupJobDetailsEntity jobDetailsEntity = null;

		if (jobDto != null) {
			// A dto of any other JobDto subtype fails with ClassCastException. The job and batch
			// are set on the entity by the caller.
			BackupJobDto backupJobDto = (BackupJobDto) jobDto;
			jobDetailsEntity = new BackupJobDetailsEntity();
			jobDetailsEntity.setBackupName(backupJobDto.getBackupName());
			jobDetailsEntity.setIncludeHistories(backupJobDto.isIncludeHistories());
		}

		return jobDetailsEntity;
	}

	@Override
	protected void hidePasswords(List<? extends JobDto> jobDtoList) {
		// No passwords to hide for this job type
	}
}
