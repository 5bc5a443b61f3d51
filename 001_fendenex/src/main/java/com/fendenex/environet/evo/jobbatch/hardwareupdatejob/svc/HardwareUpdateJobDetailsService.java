package com.fendenex.environet.evo.jobbatch.hardwareupdatejob.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.svc.HardwareSnapshotService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.data.HibernateHardwareUpdateJobDetailsDao;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.data.dto.HardwareUpdateJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * A HardwareUpdateJobDetailsService provides data access services for HardwareUpdateJob objects.
 * Each job combines a hardware template and a hardware snapshot, both stored as hardware snapshot
 * data objects, together with the values used at creation of the job (e.g. batchUpdateListMode,
 * the deviceId provided etc.).
 */
@Service
public class HardwareUpdateJobDetailsService extends JobDetailsService {

	private final HibernateHardwareUpdateJobDetailsDao dao;
	private HardwareSnapshotService hardwareSnapshotService = new HardwareSnapshotService();
	private final DeviceService deviceService;

	/**
	 * The device service is taken lazily: it needs the job batch service, which needs this one.
	 */
	public HardwareUpdateJobDetailsService(HibernateHardwareUpdateJobDetailsDao dao, @Lazy DeviceService deviceService) {
		this.dao = dao;
		this.deviceService = deviceService;
	}

	@Override
	public JobBatchType getJobBatchType() {
		return JobBatchType.HARDWARE_UPDATE;
	}

	@Override
	protected JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext) {
		return new HardwareUpdateJobThread((HardwareUpdateJob) jobDto, applicationContext);
	}

	@Override
	public void deleteJobDetails(String jobBatchId, EntityManager entityManager) {
		dao.deleteByJobBatchId(jobBatchId, entityManager);
	}

	/**
	 * Does nothing for a null job. Only part of the stored row changes: the template's connection
	 * info, the whole snapshot, and the deviceId if one is given. A missing row raises
	 * EntityNotFoundException, which is rolled back like any other failure.
	 */
	public void updateJobDetails(HardwareUpdateJob job) {
		if (job != null) {
			EntityManager entityManager = null;
			try {
				entityManager = HibernateTransactionManager.startTransaction();
				HardwareUpdateJobDetailsDto hardwareUpdateJobDetailsDto = dao.findByJobId(job.getId(), entityManager);
				if (hardwareUpdateJobDetailsDto == null)
					throw new EntityNotFoundException("A hardware update job with the job ID '" + job.getId() + "' was not found.");

				// Only the connection info of the hardware template is updated
				HardwareSnapshotDto hardwareSnapshotDto = hardwareUpdateJobDetailsDto.getHardwareTemplate();
				// The stored connection info is passed along with the incoming one, so the
				// conversion can use the current value. The rest of the stored template stays as
				// it was.
				hardwareSnapshotDto.setConnectionInfo(hardwareSnapshotService.convertConnectionInfoToDto(job.getHardwareTemplate().getConnectionInfo(),
						hardwareSnapshotDto.getConnectionInfo()));
				// Unlike the template, the snapshot is replaced completely by the one sent with
				// the job.
				hardwareUpdateJobDetailsDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(job.getHardwareSnapshot()));
				
				// batchUpdateListMode and broadcastIps are not updated here
				
				if (job.getDeviceId() != null && !job.getDeviceId().isEmpty()) 
					hardwareUpdateJobDetailsDto.setDeviceId(job.getDeviceId());
				
				dao.update(hardwareUpdateJobDetailsDto, entityManager);
				HibernateTransactionManager.commitTransaction(entityManager);
			} catch (Throwable t) {
				// Every failure is rolled back here, including the not-found case above, before
				// being passed on.
				HibernateTransactionManager.rollbackTransaction(entityManager);
				// Rethrowing the caught Throwable compiles without a throws clause because the try
				// block can only throw unchecked exceptions.
				throw t;
			}
		}
	}
	
	@Override
	protected List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager entityManager) {
		return dao.findByJobBatchId(jobBatchId, entityManager);
	}

	@Override
	protected JobDto doCreateJobDetails(JobDetailsEntity detailsDto, EntityManager entityManager) {
		JobDto job = null;
		if (detailsDto != null) {
			// Non-null details must be HardwareUpdateJobDetailsDto, or a ClassCastException is
			// thrown. A null dto creates nothing and returns null.
			HardwareUpdateJobDetailsDto hardwareUpdateJobDetailsDto = (HardwareUpdateJobDetailsDto) detailsDto;
			// The dto is persisted before it is converted into the returned entity.
			dao.create(hardwareUpdateJobDetailsDto, entityManager);
			job = convertToJobDto(hardwareUpdateJobDetailsDto);
		}
		return job;
	}

	@Override
	protected JobDto doConvertToJobDto(JobDetailsEntity detailsDto) {
		HardwareUpdateJob jobEntity = null;
		if (detailsDto != null) {
			HardwareUpdateJobDetailsDto hardwareUpdateJobDetailsDto = (HardwareUpdateJobDetailsDto) detailsDto;
			jobEntity = new HardwareUpdateJob();
			jobEntity.setProtocol(hardwareUpdateJobDetailsDto.getProtocol());
			jobEntity.setSingleTemplate(hardwareUpdateJobDetailsDto.isSingleTemplate());
			
			// The dto holds the enum and the entity holds its name. A null mode stays null, and
			// lookup reverses this when a new dto is built.
			DeviceService.BatchUpdateListMode bulkUpdateListMode = hardwareUpdateJobDetailsDto.getBatchUpdateListMode();
			if (bulkUpdateListMode != null)
				jobEntity.setBatchUpdateListMode(bulkUpdateListMode.name());
			else
				jobEntity.setBatchUpdateListMode(null);
			
			jobEntity.setDeviceId(hardwareUpdateJobDetailsDto.getDeviceId());
			jobEntity.setBroadcastIps(StringUtils.split(hardwareUpdateJobDetailsDto.getBroadcastIps(), ",", true));
			jobEntity.setUseIPv6(hardwareUpdateJobDetailsDto.isUseIPv6());
			jobEntity.setDuration(hardwareUpdateJobDetailsDto.getDuration());
			
			HardwareSnapshotDto hardwareSnapshotDto = hardwareUpdateJobDetailsDto.getHardwareTemplate();
			jobEntity.setHardwareTemplate(hardwareSnapshotService.convertToEntity(hardwareSnapshotDto));
			
			HardwareSnapshotDto snapshotDto = hardwareUpdateJobDetailsDto.getHardwareSnapshot();
			jobEntity.setHardwareSnapshot(hardwareSnapshotService.convertToEntity(snapshotDto));
		}
		return jobEntity;
	}

	@Override
	protected JobDetailsEntity doConvertToNewEntity(JobDto job, JobEntity jobEntity, String jobBatchId, EntityManager entityManager) {
		HardwareUpdateJobDetailsDto jobDetailsDto = null;
		if (job != null) {
			HardwareUpdateJob hwuJob = (HardwareUpdateJob) job;
			// This sets the exclusive group on the caller's job entity as a side effect. Without a
			// snapshot, the group is left unchanged.
			if (hwuJob.getHardwareSnapshot() != null)
				jobEntity.setExclusiveGroupName(hwuJob.getHardwareSnapshot().getChain());
			
			Hardware hardwareTemplate = hwuJob.getHardwareTemplate();
			// A template is required, but a snapshot is optional.
			if (hardwareTemplate == null)
				throw new InvalidParameterException("No hardware details provided for hardware update job.");
			
			jobDetailsDto = new HardwareUpdateJobDetailsDto();
			jobDetailsDto.setBatchUpdateListMode(DeviceService.BatchUpdateListMode.lookup(hwuJob.getBatchUpdateListMode()));
			jobDetailsDto.setProtocol(hwuJob.getProtocol());
			jobDetailsDto.setSingleTemplate(hwuJob.isSingleTemplate());
			jobDetailsDto.setBroadcastIps(StringUtils.join(hwuJob.getBroadcastIps(),",",true));
			jobDetailsDto.setUseIPv6(hwuJob.isUseIPv6());
			jobDetailsDto.setDuration(hwuJob.getDuration());
			
			// The stored snapshot comes only from the device looked up here. A snapshot sent with
			// the job is used only for the exclusive group name above. A null or empty deviceId
			// leaves both the snapshot and the deviceId unset.
			if (hwuJob.getDeviceId() != null && !hwuJob.getDeviceId().isEmpty()) {
				Device device = deviceService.getDeviceById(hwuJob.getDeviceId(), null);
				if (device != null) {
					// Snapshot of the device's hardware at creation time
					Hardware hardware = deviceService.convertToHardware(device);
					jobDetailsDto.setHardwareSnapshot(hardwareSnapshotService.convertToDto(hardware));
				}
				// The deviceId is stored even if the device was not found
				jobDetailsDto.setDeviceId(hwuJob.getDeviceId());
			}
			
			jobDetailsDto.setHardwareTemplate(hardwareSnapshotService.convertToDto(hardwareTemplate));
		}
		
		return jobDetailsDto;
	}

	@Override
	protected void hidePasswords(List<? extends JobDto> jobs) {
		if (jobs != null) {
			for (JobDto job : jobs) {
				// Every job in the list must be a HardwareUpdateJob. Both the template and the
				// snapshot are masked.
				HardwareUpdateJob hardwareUpdateJob = (HardwareUpdateJob) job;
				DeviceService.hideDevicePasswords(hardwareUpdateJob.getHardwareTemplate());
				DeviceService.hideDevicePasswords(hardwareUpdateJob.getHardwareSnapshot());
			}
		}
	}

}
