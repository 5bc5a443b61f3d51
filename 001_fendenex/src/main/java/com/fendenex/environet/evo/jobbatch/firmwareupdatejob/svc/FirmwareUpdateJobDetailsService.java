/*
 * Supplies the firmware update specifics to the shared job details service. It names the batch
 * type, builds a FirmwareUpdateJobThread for a job, and stores, lists and deletes details rows
 * through the DAO using the EntityManager the caller passes in. Conversion runs both ways between
 * the REST FirmwareUpdateJob and the stored FirmwareUpdateJobDetailsDto: input is validated on the
 * way in, and the firmware id is resolved through FirmwareService on the way out. updateJobDetails
 * is the one method that opens and commits its own transaction, and it only replaces a job's
 * hardware snapshot.
 */
package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.firmware.svc.FirmwareService;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.svc.HardwareSnapshotService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.HibernateFirmwareUpdateJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.dto.FirmwareUpdateJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class FirmwareUpdateJobDetailsService extends JobDetailsService {
	/**
	 * The collaborators are built with new rather than injected, so each service instance holds
	 * its own DAO and services.
	 */
	private HibernateFirmwareUpdateJobDetailsDao dao = new HibernateFirmwareUpdateJobDetailsDao();
	private HardwareSnapshotService hardwareSnapshotService = new HardwareSnapshotService();
	private FirmwareService firmwareService = new FirmwareService();
	
	public FirmwareUpdateJobDetailsService() {
		super();
	}

	@Override
	public JobBatchType getJobBatchType() {
		return JobBatchType.FIRMWARE_UPDATE;
	}

	@Override
	protected JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext) {
		// Because of this cast, every job handed to this service must be a FirmwareUpdateJob.
		return new FirmwareUpdateJobThread((FirmwareUpdateJob) jobDto, applicationContext);
	}

	@Override
	protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager entityManager) {
		return dao.findByJobBatchId(jobBatchId, entityManager);
	}

	@Override
	protected JobDto doCreateJobDetails(JobDetailsEntity jobDetailsDto, EntityManager entityManager) {
		JobDto job = null;
		// A null entity produces no row and a null result. Otherwise the row is persisted in the
		// caller's transaction, which this method does not commit, before it is converted for the
		// response.
		if (jobDetailsDto != null) {
			FirmwareUpdateJobDetailsDto firmwareUpdateDto = (FirmwareUpdateJobDetailsDto)jobDetailsDto;
			dao.create(firmwareUpdateDto, entityManager);
			job = convertToJobDto(firmwareUpdateDto);
		}
		return job;
	}

	@Override
	public void deleteJobDetails(String jobBatchId, EntityManager entityManager) {
		dao.deleteByJobBatchId(jobBatchId, entityManager);
	}
	
	public void updateJobDetails(FirmwareUpdateJob job) {
		if (job != null) {
			EntityManager entityManager = null;
			try {
				entityManager = HibernateTransactionManager.startTransaction();
				// The lookup uses the job's id, not the details row id. A missing row aborts with
				// EntityNotFoundException, which the catch below rolls back and rethrows
				// unchanged.
				FirmwareUpdateJobDetailsDto currentDto = dao.findByJobId(job.getId(), entityManager);
				if (currentDto == null) {
					throw new EntityNotFoundException("A firmware update job details with the job ID '" + job.getId() + "' was not found.");
				}
				// Only the snapshot changes, and device and firmware stay as stored; orphan
				// removal deletes the replaced snapshot row when the changes are flushed.
				currentDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(job.getHardwareSnapshot()));
				dao.update(currentDto, entityManager);
				HibernateTransactionManager.commitTransaction(entityManager);
			} catch (Throwable throwable) {
				HibernateTransactionManager.rollbackTransaction(entityManager);
				throw throwable;
			}
		}
	}

	@Override
	protected JobDto doConvertToJobDto(JobDetailsEntity jobDetailsDto) {
		FirmwareUpdateJob firmwareUpdateJob = null;
		if (jobDetailsDto != null) {
			FirmwareUpdateJobDetailsDto firmwareUpdateDto = (FirmwareUpdateJobDetailsDto)jobDetailsDto;
			firmwareUpdateJob = new FirmwareUpdateJob();
			firmwareUpdateJob.setDeviceId(firmwareUpdateDto.getDeviceId());
			// The row keeps only the firmware id, so each conversion asks FirmwareService for the
			// full firmware.
			firmwareUpdateJob.setFirmware(firmwareService.getFirmware(firmwareUpdateDto.getFirmwareId()));
			HardwareSnapshotDto hardwareSnapshotDto = firmwareUpdateDto.getHardwareSnapshot();
			firmwareUpdateJob.setHardwareSnapshot(hardwareSnapshotService.convertToEntity(hardwareSnapshotDto));
		}
		return firmwareUpdateJob;
	}
	
	@Override
	protected JobDetailsEntity doConvertToNewEntity(JobDto job, JobEntity jobDto, String jobBatchId, EntityManager entityManager) {
		FirmwareUpdateJobDetailsDto newJobDetailsDto = null;
		if (job != null) {
			newJobDetailsDto = new FirmwareUpdateJobDetailsDto();
			FirmwareUpdateJob firmwareUpdateJob = (FirmwareUpdateJob)job;
			// Checks run in the order device, firmware, snapshot, and the first missing value
			// throws. A firmware object whose id is 0 counts as missing and gives "No firmware
			// file was selected."
			if (firmwareUpdateJob.getDeviceId() == null) {
				throw new InvalidParameterException("No device was selected.");
			}
			if (firmwareUpdateJob.getFirmware() == null || firmwareUpdateJob.getFirmware().getId() == 0) {
				throw new InvalidParameterException("No firmware file was selected.");
			}
			if (firmwareUpdateJob.getHardwareSnapshot() == null) {
				throw new InvalidParameterException("No hardware snapshot was selected.");
			}
			// Jobs whose snapshots report the same chain get the same exclusive group name on
			// their job entity.
			jobDto.setExclusiveGroupName(firmwareUpdateJob.getHardwareSnapshot().getChain());
			newJobDetailsDto.setDeviceId(firmwareUpdateJob.getDeviceId());
			newJobDetailsDto.setFirmwareId(firmwareUpdateJob.getFirmware().getId());
			newJobDetailsDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(firmwareUpdateJob.getHardwareSnapshot()));
		}
		return newJobDetailsDto;
	}
	
	/**
	 * Remove device passwords from the hardware snapshots of the given jobs.
	 * 
	 * @param jobs the jobs to remove passwords from
	 */
	@Override
	protected void hidePasswords(List<? extends JobDto> jobs) {
		if (jobs != null) {
			// A null list is skipped, and each element must be a FirmwareUpdateJob.
			for (JobDto job : jobs) {
				DeviceService.hideDevicePasswords(((FirmwareUpdateJob)job).getHardwareSnapshot());
			}
		}
	}
}
