/*
 * Runs one hardware scan job. It reloads the device from the database, records it as the job's
 * snapshot and stores that through HardwareScanJobDetailsService before any network work. It then
 * fills in default HTTP/SNMP settings, validates the configuration and scans the hardware through
 * HardwareService. Each stage writes a device job log entry. Any exception in the scan stage
 * leaves as JobThreadException: validation failures are logged at WARNING and the rest at SEVERE.
 * Services come from the Spring ApplicationContext, except DeviceLogService, which is created
 * directly.
 */
package com.fendenex.environet.evo.jobbatch.hardwarescanjob.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceLogService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThreadException;

import java.util.logging.Level;

import org.springframework.context.ApplicationContext;

/**
 * The HardwareScanJobThread runs a hardware scan job.
 */
public class HardwareScanJobThread extends JobThread {

	private HardwareService hardwareService;
	private DeviceLogService deviceLogService;
	private DeviceService deviceService;
	private HardwareScanJobDetailsService jobDetailsService;
	private HardwareScanJob hardwareScanJob;

	/**
	 * Constructs a HardwareScanJobThread object
	 * 
	 * @param hardwareScanJob
	 */
	public HardwareScanJobThread(HardwareScanJob hardwareScanJob, ApplicationContext applicationContext) {
		super(hardwareScanJob, true, applicationContext);
		hardwareService = applicationContext.getBean(HardwareService.class);
		deviceLogService = new DeviceLogService();
		deviceService = applicationContext.getBean(DeviceService.class);
		jobDetailsService = applicationContext.getBean(HardwareScanJobDetailsService.class);
		this.hardwareScanJob = hardwareScanJob;
	}

	@Override
	protected void doRun() throws InterruptedException {
		// Set before any work begins; failures throw instead of changing it.
		setSuccessMessage("Stored info refreshed.");
		EvoContext context = new EvoContext();

		// Refresh hardware from the database.
		Device deviceDto = deviceService.getDeviceById(hardwareScanJob.getDeviceId(), context);

		// No device log entry is written here, because there is no Hardware object yet to log
		// against.
		if(deviceDto == null) {
			String message = "A device with the ID '" + hardwareScanJob.getDeviceId() + "' was not found.";
			throw new JobThreadException(message);
		}
		Hardware hardware = deviceService.convertToHardware(deviceDto);

		// Update the job's hardware snapshot with what is currently in the database.
		hardwareScanJob.setHardwareSnapshot(hardware);

		// Update the hardware scan job details with what is currently in the hardware scan job.
		jobDetailsService.updateJobDetails(hardwareScanJob);
		// The snapshot is stored before scanning, so the details row keeps the pre-scan state even
		// if the scan fails.
		deviceLogService.writeDeviceJobLog(hardware, hardwareScanJob,"Hardware scan started", Level.INFO, JobBatchType.HARDWARE_SCAN);
		// Stays null if setting defaults or building the DAO throws, and is then passed as null to
		// getExceptionMessage.
		HardwareHttpDao hardwareHttpDao = null;

		try {
			// Defaults are filled before the DAO is built from this hardware.
			hardwareService.setDefaultHttpSnmpConnectionSettingsIfMissing(hardware);
			hardwareHttpDao = new HardwareHttpDao(hardware);
			// Converts validation errors to JobThreadException, so they take the WARNING branch
			// below, not the SEVERE one.
			validateJobDetails(hardware, hardwareHttpDao);

			// Scan the hardware.
			hardwareService.getIpScanHardwareAndUpdateDevice(hardware, hardwareHttpDao, context);
			deviceLogService.writeDeviceJobLog(hardwareScanJob.getHardwareSnapshot(), hardwareScanJob, "Successfully scanned hardware", Level.INFO, JobBatchType.HARDWARE_SCAN);
		}
		catch(JobThreadException e) {
			deviceLogService.writeDeviceJobLog(hardwareScanJob.getHardwareSnapshot(), hardwareScanJob, e.getMessage(), Level.WARNING, JobBatchType.HARDWARE_SCAN);
			throw e;
		}
		catch(Exception e) {
			String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, false, e);
			deviceLogService.writeDeviceJobLog(hardwareScanJob.getHardwareSnapshot(), hardwareScanJob, "Hardware scan job failed: " + errorMessage, Level.SEVERE, JobBatchType.HARDWARE_SCAN);
			// The original exception is kept as the cause. JobThreadException must be unchecked,
			// because doRun declares only InterruptedException.
			throw new JobThreadException(errorMessage, e);
		}
	}

	/**
	 * Validates that the hardware configuration is ok before scanning.
	 * 
	 * @param hardware
	 * @param hardwareHttpDao
	 */
	private void validateJobDetails(Hardware hardware, HardwareHttpDao hardwareHttpDao) {
		// The three checks run in order, and the first one that fails stops the rest. Only
		// InvalidParameterException and HardwareException are converted; other exceptions pass
		// through to doRun's general handler.
		try {
			hardwareService.validateAllHttpNetworkConnectionSettingsExist(hardware, false);
			hardwareService.validatePrimaryAdminExists(hardware);
			// Uses a new EvoContext rather than the one doRun created.
			hardwareService.validateHardwareMacMatchesDatabase(hardware.getId(), hardwareHttpDao, new EvoContext());
		}
		catch(InvalidParameterException | HardwareException e) {
			throw new JobThreadException(e.getMessage(), e);
		}
	}
}
