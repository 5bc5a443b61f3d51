/*
 * Supplies the validate-points parts of the job-details framework inherited from
 * JobDetailsService: the batch type key, the thread that runs a job, and the mapping between
 * ValidatePointsJobDto and ValidatePointsJobDetailsEntity, with all reads and writes going through
 * the injected DAO. The mapping in both directions carries only the device ID, name and IP
 * address. The overriding methods work inside the EntityManager the caller passes in, while
 * updateJobDetails opens and ends its own transaction; it is called by ValidatePointsJobThread
 * while a job runs.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.data.HibernateValidatePointsJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity.ValidatePointsJobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 
 * This class is responsible for creating/editing/deleting validate points job details.
 */
@Service
public class ValidatePointsJobDetailsService extends JobDetailsService {

	/** The hibernate validate points job details dao. */
	private final HibernateValidatePointsJobDetailsDao hibernateValidatePointsJobDetailsDao;

	/**
	 * Key that ties job batches of the validate-points kind to this service.
	 */
	@Override
	public JobBatchType getJobBatchType() {
		return JobBatchType.VALIDATE_POINTS;
	}

	@Override
	protected JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext) {
		// The cast relies on the DTO given for this batch type being a ValidatePointsJobDto; any
		// other DTO type fails here with a ClassCastException.
		return new ValidatePointsJobThread((ValidatePointsJobDto) jobDto, applicationContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#deleteJobDetails(java.lang.String, javax.persistence.EntityManager)
	 */
	@Override
	public void deleteJobDetails(String jobBatchId, EntityManager em) {
		// Removes every detail row of the batch with one bulk JPQL delete, in the caller's
		// transaction.
		hibernateValidatePointsJobDetailsDao.deleteByJobBatchId(jobBatchId, em);
	}
	
	/**
	 * Update job details.
	 *
	 * @param validatePointsJobDto the validate points job dto
	 */
	void updateJobDetails(ValidatePointsJobDto validatePointsJobDto) {
		
		// A null DTO is ignored, and no transaction is started.
		if (validatePointsJobDto != null) {
			EntityManager em = null;
			try {
				// Uses a transaction of its own rather than one supplied by a caller, so the
				// update is committed before this method returns.
				em = HibernateTransactionManager.startTransaction();

				// The DAO returns the first detail row whose job has this ID, or null if there is
				// none.
				ValidatePointsJobDetailsEntity jobDetailsEntity = hibernateValidatePointsJobDetailsDao.findByJobId(validatePointsJobDto.getId(), em);

				if (jobDetailsEntity == null) {
					// Thrown inside the try, so the catch block rolls back the open transaction
					// before the exception reaches the caller.
					throw new EntityNotFoundException("A validate points job with the job ID '" + validatePointsJobDto.getId() + "' was not found.");
				}
				
				// Only these three fields are overwritten; the job and batch links of the entity
				// stay as they were.
				jobDetailsEntity.setDeviceId(validatePointsJobDto.getDeviceId());
				jobDetailsEntity.setName(validatePointsJobDto.getName());
				jobDetailsEntity.setIpAddress(validatePointsJobDto.getIpAddress());

				hibernateValidatePointsJobDetailsDao.update(jobDetailsEntity, em);

				HibernateTransactionManager.commitTransaction(em);
			} catch (Throwable t) {
				// Any failure, checked or not, rolls back and then rethrows the same Throwable
				// unchanged.
				HibernateTransactionManager.rollbackTransaction(em);
				throw t;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#doGetJobDetailEntityList(java.lang.String, javax.persistence.EntityManager)
	 */
	@Override
	protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em) {

		// Returns every detail row linked to the batch ID, possibly an empty list.
		return hibernateValidatePointsJobDetailsDao.findByJobBatchId(jobBatchId, em);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#doCreateJobDetails(com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity, javax.persistence.EntityManager)
	 */
	@Override
	protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em) {

		JobDto jobDto = null;

		// A null entity yields a null DTO and nothing is persisted.
		if (jobDetailsEntity != null) {
			ValidatePointsJobDetailsEntity validatePointsDetailsEntity = (ValidatePointsJobDetailsEntity) jobDetailsEntity;

			// The entity is persisted in the caller's transaction before it is converted, so it is
			// only stored once the caller commits.
			hibernateValidatePointsJobDetailsDao.create(validatePointsDetailsEntity, em);

			jobDto = convertToJobDto(validatePointsDetailsEntity);
		}

		return jobDto;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#doConvertToJobDto(com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity)
	 */
	@Override
	protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity) {

		// Stays null for a null entity.
		ValidatePointsJobDto validatePointsJobDto = null;

		if (jobDetailsEntity != null) {
			ValidatePointsJobDetailsEntity validatePointsJobDetailsEntity = (ValidatePointsJobDetailsEntity) jobDetailsEntity;

			validatePointsJobDto = new ValidatePointsJobDto();
			
		    // Only these three fields are copied into the new DTO; any other DTO fields are left
		    // at their defaults here.
		    validatePointsJobDto.setDeviceId(validatePointsJobDetailsEntity.getDeviceId());
		    validatePointsJobDto.setName(validatePointsJobDetailsEntity.getName());
		    validatePointsJobDto.setIpAddress(validatePointsJobDetailsEntity.getIpAddress());
		}

		return validatePointsJobDto;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#doConvertToNewEntity(com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto,
	 * com.fendenex.environet.evo.jobbatch.data.entity.JobEntity, java.lang.String, javax.persistence.EntityManager)
	 */
	@Override
	protected JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em) {

		ValidatePointsJobDetailsEntity jobDetailsEntity = null;

		// A null DTO yields a null entity; otherwise a new entity gets the device ID, name and IP
		// address from the DTO.
		if (jobDto != null) {

			ValidatePointsJobDto validatePointsJobDto = (ValidatePointsJobDto) jobDto;

			jobDetailsEntity = new ValidatePointsJobDetailsEntity();

			jobDetailsEntity.setDeviceId(validatePointsJobDto.getDeviceId());
			jobDetailsEntity.setName(validatePointsJobDto.getName());
			jobDetailsEntity.setIpAddress(validatePointsJobDto.getIpAddress());
		}

		return jobDetailsEntity;
	}

	/**
	 * Instantiates a new validate points job details service.
	 *
	 * @param hibernateValidatePointsJobDetailsDao the hibernate validate points job details dao
	 */
	public ValidatePointsJobDetailsService(HibernateValidatePointsJobDetailsDao hibernateValidatePointsJobDetailsDao) {
		// The DAO comes in through the constructor, and the field is final, so it cannot be
		// swapped later.
		this.hibernateValidatePointsJobDetailsDao = hibernateValidatePointsJobDetailsDao;
	}

	/* (non-Javadoc)
	 * @see com.fendenex.environet.evo.jobbatch.svc.JobDetailsService#hidePasswords(java.util.List)
	 */
	@Override
	protected void hidePasswords(List<? extends JobDto> jobDtoList) {
		// No passwords to hide for this job type
	}

}
