package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.firmware.svc.FirmwareService;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.svc.HardwareSnapshotService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDetailsDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.HibernateFirmwareUpdateJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.data.dto.FirmwareUpdateJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.Job;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Handles the firmware-update details for job batches. The base class calls the do* hooks with its
 * own EntityManager.
 */
public class FirmwareUpdateJobDetailsService extends JobDetailsService {
	private HibernateFirmwareUpdateJobDetailsDao dao = new HibernateFirmwareUpdateJobDetailsDao();
	private HardwareSnapshotService hardwareSnapshotService = new HardwareSnapshotService();
	private FirmwareService firmwareService = new FirmwareService();
	
	public FirmwareUpdateJobDetailsService() {
		super();
	}

	@Override
	protected List<? extends JobDetailsDto> doGetJobDetailDtos(long jobBatchId, EntityManager entityManager) {
		return dao.findByJobBatchId(jobBatchId, entityManager);
	}

	@Override
	protected Job doCreateJobDetails(JobDetailsDto jobDetailsDto, EntityManager entityManager, EvoContext evoContext) {
		Job job = null;
		if (jobDetailsDto != null) {
			FirmwareUpdateJobDetailsDto firmwareUpdateDto = (FirmwareUpdateJobDetailsDto)jobDetailsDto;
			dao.create(firmwareUpdateDto, entityManager);
			job = convertToJobEntity(firmwareUpdateDto);
		}
		return job;
	}

	@Override
	public void deleteJobDetails(long jobBatchId, EntityManager entityManager) {
		dao.deleteByJobBatchId(jobBatchId, entityManager);
	}
	
	/**
	 * Unlike the other methods, this one runs its own transaction. It replaces only the hardware
	 * snapshot; device and firmware keep their stored values. A null job does nothing.
	 */
	public void updateJobDetails(FirmwareUpdateJob job) {
		if (job != null) {
			EntityManager entityManager = null;
			try {
				entityManager = HibernateTransactionManager.startTransaction();
				FirmwareUpdateJobDetailsDto currentDto = dao.findByJobId(job.getId(), entityManager);
				if (currentDto == null) {
					throw new EntityNotFoundException("A firmware update job details with the job ID '" + job.getId() + "' was not found.");
				}
				// With orphanRemoval, a snapshot replaced by a different instance is deleted when
				// the transaction commits.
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
	protected Job doConvertToJobEntity(JobDetailsDto jobDetailsDto) {
		FirmwareUpdateJob firmwareUpdateJob = null;
		if (jobDetailsDto != null) {
			FirmwareUpdateJobDetailsDto firmwareUpdateDto = (FirmwareUpdateJobDetailsDto)jobDetailsDto;
			firmwareUpdateJob = new FirmwareUpdateJob();
			firmwareUpdateJob.setDeviceId(firmwareUpdateDto.getDeviceId());
			// Loads the firmware by id once for each job converted.
			firmwareUpdateJob.setFirmware(firmwareService.getFirmware(firmwareUpdateDto.getFirmwareId()));
			HardwareSnapshotDto hardwareSnapshotDto = firmwareUpdateDto.getHardwareSnapshot();
			firmwareUpdateJob.setHardwareSnapshot(hardwareSnapshotService.convertToEntity(hardwareSnapshotDto));
		}
		return firmwareUpdateJob;
	}
	
	@Override
	protected JobDetailsDto doConvertToNewDto(Job job, JobDto jobDto, long jobBatchId, EntityManager entityManager) {
		FirmwareUpdateJobDetailsDto newJobDetailsDto = null;
		if (job != null) {
			newJobDetailsDto = new FirmwareUpdateJobDetailsDto();
			FirmwareUpdateJob firmwareUpdateJob = (FirmwareUpdateJob)job;
			if (firmwareUpdateJob.getDeviceId() == null) {
				throw new InvalidParameterException("No device was selected.");
			}
			if (firmwareUpdateJob.getFirmware() == null || firmwareUpdateJob.getFirmware().getId() == 0) {
				throw new InvalidParameterException("No firmware file was selected.");
			}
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
	protected void hidePasswords(List<? extends Job> jobs) {
		if (jobs != null) {
			for (Job job : jobs) {
				// Every job in the list must be a FirmwareUpdateJob, or the cast throws.
				DeviceService.hideDevicePasswords(((FirmwareUpdateJob)job).getHardwareSnapshot());
			}
		}
	}
}
