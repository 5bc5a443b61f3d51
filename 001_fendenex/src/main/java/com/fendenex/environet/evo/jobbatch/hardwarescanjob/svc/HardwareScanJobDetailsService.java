/*
 * Plugs hardware scan jobs into the generic JobDetailsService workflow. It supplies the batch
 * type, the thread that runs a job, and conversions between HardwareScanJob and the stored
 * HardwareScanJobDetailsDto. Persistence goes through the DAO using an EntityManager the caller
 * passes in. The exception is updateJobDetails, which opens and commits its own transaction and is
 * called by HardwareScanJobThread to store a fresh snapshot. Snapshot conversions in both
 * directions go through one HardwareSnapshotService.
 */
package com.fendenex.environet.evo.jobbatch.hardwarescanjob.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.svc.HardwareSnapshotService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.data.HibernateHardwareScanJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.data.dto.HardwareScanJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * The HardwareScanJobDetailsService extends JobDetailsService which provides information specific
 * to hardware scan jobs.
 */
@Service
public class HardwareScanJobDetailsService extends JobDetailsService {

	private HibernateHardwareScanJobDetailsDao dao;
	private HardwareSnapshotService hardwareSnapshotService;

	/**
	 * The DAO arrives through the constructor, but the snapshot service is instantiated with new
	 * rather than taken from the Spring context.
	 */
	public HardwareScanJobDetailsService(HibernateHardwareScanJobDetailsDao dao) {
		this.dao = dao;
		hardwareSnapshotService = new HardwareSnapshotService();
	}

	@Override
	public JobBatchType getJobBatchType() {
		return JobBatchType.HARDWARE_SCAN;
	}

	@Override
	protected JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext) {
		// The job must be a HardwareScanJob; any other JobDto type fails with ClassCastException.
		return new HardwareScanJobThread((HardwareScanJob) jobDto, applicationContext);
	}

	@Override
	protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager entityManager) {
		// Returns every details row whose job batch has this ID; the list is empty when there are
		// none.
		return dao.findByJobBatchId(jobBatchId, entityManager);
	}

	/**
	 * A null entity returns null without touching the database. Otherwise the entity is persisted
	 * first and only then converted.
	 */
	@Override
	protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsDto, EntityManager entityManager) {
		JobDto job = null;

		if(jobDetailsDto != null) {
			HardwareScanJobDetailsDto hardwareScanJobDetailsDto = (HardwareScanJobDetailsDto) jobDetailsDto;

			// Store the job details in the database.
			dao.create(hardwareScanJobDetailsDto, entityManager);
			job = convertToJobDto(hardwareScanJobDetailsDto);
		}
		return job;
	}

	@Override
	public void deleteJobDetails(String jobBatchId, EntityManager entityManager) {
		// Removes every details row of the batch in one JPQL statement, without loading the
		// entities.
		dao.deleteByJobBatchId(jobBatchId, entityManager);
	}

	/**
	 * Updates the hardware scan job details.
	 * 
	 * @param job
	 */
	public void updateJobDetails(HardwareScanJob job) {
		if(job != null) {
			EntityManager entityManager = null;

			try {
				entityManager = HibernateTransactionManager.startTransaction();
				HardwareScanJobDetailsDto hardwareScanJobDetailsDto = dao.findByJobId(job.getId(), entityManager);
				if(hardwareScanJobDetailsDto == null) {
					// Thrown inside the try, so the catch rolls back the transaction started just
					// above.
					throw new EntityNotFoundException("A hardware scan job details with the job ID '" + job.getId() + "' was not found.");
				}
				// A freshly converted snapshot replaces the stored one, and orphan removal on the
				// mapping lets the old snapshot row go.
				hardwareScanJobDetailsDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(job.getHardwareSnapshot()));
				dao.update(hardwareScanJobDetailsDto, entityManager);
				HibernateTransactionManager.commitTransaction(entityManager);
			} 
			catch(Throwable e) {
				HibernateTransactionManager.rollbackTransaction(entityManager);
				throw e;
			}
		}
	}

	/**
	 * Fills only the snapshot, converted back to Hardware, and the device ID. A null entity gives
	 * null.
	 */
	@Override
	protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsDto) {
		HardwareScanJob hardwareScanJob = null;
		
		if(jobDetailsDto != null) {
			HardwareScanJobDetailsDto hardwareScanJobDetailsDto = (HardwareScanJobDetailsDto) jobDetailsDto;
			hardwareScanJob = new HardwareScanJob();

			HardwareSnapshotDto hardwareSnapshotDto = hardwareScanJobDetailsDto.getHardwareSnapshot();
			hardwareScanJob.setHardwareSnapshot(hardwareSnapshotService.convertToEntity(hardwareSnapshotDto));
			hardwareScanJob.setDeviceId(hardwareScanJobDetailsDto.getDeviceId());
		}
		return hardwareScanJob;
	}

	/**
	 * Builds an unsaved details entity from the job's device ID and snapshot; it is not persisted
	 * here. A null job gives null.
	 */
	@Override
	protected JobDetailsEntity doConvertToNewEntity(JobDto job, JobEntity jobEntity, String jobBatchId, EntityManager entityManager) {
		HardwareScanJobDetailsDto hardwareScanJobDetailsDto = null;
		
		if(job != null) {
			hardwareScanJobDetailsDto = new HardwareScanJobDetailsDto();
			HardwareScanJob hardwareScanJob = (HardwareScanJob) job;

			// Validations.
			if(hardwareScanJob.getDeviceId() == null) {
				// Only null is rejected, so an empty device ID passes this check.
				throw new InvalidParameterException("No device was selected.");
			}
			
			hardwareScanJobDetailsDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(hardwareScanJob.getHardwareSnapshot()));
			hardwareScanJobDetailsDto.setDeviceId(hardwareScanJob.getDeviceId());
		}
		return hardwareScanJobDetailsDto;
	}

	/**
	 * Each element must be a HardwareScanJob; each job's snapshot is passed to
	 * DeviceService.hideDevicePasswords. A null list does nothing.
	 */
	@Override
	/**
	 * Hides the passwords in the HardwareScanJob-derived records.
	 * 
	 */
	protected void hidePasswords(List<? extends JobDto> jobs) {
		if(jobs != null) {
			for(JobDto job : jobs) {
				DeviceService.hideDevicePasswords(((HardwareScanJob)job).getHardwareSnapshot());
			}
		}
	}
}
