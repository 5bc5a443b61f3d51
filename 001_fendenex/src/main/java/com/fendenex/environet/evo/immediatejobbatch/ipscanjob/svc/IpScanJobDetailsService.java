/*
 * Spring service that supplies the IP-scan parts of the immediate job batch framework. It reports
 * the `IP_SCAN` batch type, wraps each job in an `IpScanJobThread`, clones jobs and blanks device
 * passwords before jobs are returned. Every `JobDto` it receives is cast to `IpScanJob`, so it
 * must only be handed jobs from IP scan batches.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobDetailsService;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService.ImmediateJobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class IpScanJobDetailsService extends ImmediateJobDetailsService {

	private final DeviceService deviceService;

	public IpScanJobDetailsService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}

	@Override
	protected ImmediateJobBatchType getJobBatchType() {
		return ImmediateJobBatchType.IP_SCAN;
	}

	@Override
	protected JobThread createJobThread(JobDto job, ApplicationContext applicationContext) {
		return new IpScanJobThread((IpScanJob) job, applicationContext);
	}

	/**
	 * Left empty, so every IP scan batch passes validation unchanged.
	 */
	@Override
	protected void validateJobDetails(JobBatchDto jobBatch) {
	}

	@Override
	protected JobDto cloneJob(JobDto inJob) {
		// A null input job gives a null result.
		IpScanJob ipScanJob = null;

		if (inJob != null) {

			IpScanJob inIpScanJob = (IpScanJob) inJob;

			ipScanJob = new IpScanJob();
			// Only `id`, `createdBy`, `status`, `message` and `statusTime` are carried over from
			// the base job fields.
			ipScanJob.setId(inIpScanJob.getId());
			ipScanJob.setCreatedBy(inIpScanJob.getCreatedBy());
			ipScanJob.setStatus(inIpScanJob.getStatus());
			ipScanJob.setMessage(inIpScanJob.getMessage());
			ipScanJob.setStatusTime(inIpScanJob.getStatusTime());
			// Both device fields go through `convertToHardware`, so the clone holds whatever that
			// conversion returns for each one.
			ipScanJob.setExistingDevice(deviceService.convertToHardware(inIpScanJob.getExistingDevice()));
			ipScanJob.setHardware(deviceService.convertToHardware(inIpScanJob.getHardware()));
			ipScanJob.setCanAddHardware(inIpScanJob.isCanAddHardware());
		}
		
		return ipScanJob;
	}

	@Override
	protected void hidePasswords(List<? extends JobDto> jobList) {
		// A null list is ignored. Both the existing device and the scanned hardware of each job
		// are passed to `hideDevicePasswords`.
		if (jobList != null) {
			for (JobDto job : jobList) {
				IpScanJob ipScanJob = (IpScanJob) job;
				DeviceService.hideDevicePasswords(ipScanJob.getExistingDevice() );
				DeviceService.hideDevicePasswords(ipScanJob.getHardware() );
			}
		}
	}
}
