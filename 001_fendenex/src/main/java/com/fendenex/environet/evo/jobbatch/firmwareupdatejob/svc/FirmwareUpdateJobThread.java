/*
 * Runs a firmware update job for one device as a job thread. doRun validates the stored device,
 * its brand and model against the job's firmware, checks the device's MAC over HTTP, and records
 * the firmware version the device reports. It then uploads the firmware, polls the device until it
 * reports the target version and the same MAC, and finally rescans it so the database matches. The
 * job object carries a hardware snapshot that is replaced after each database update; the
 * validation steps, the device logs and each new HTTP connection all read it. Failures raised
 * inside the main try block are written to the device log before being rethrown.
 */
package com.fendenex.environet.evo.jobbatch.firmwareupdatejob.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceLogService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThreadException;

import java.util.logging.Level;

import org.springframework.context.ApplicationContext;

public class FirmwareUpdateJobThread extends JobThread
{
	/**
	 * Wait before the first poll after install. The device is first polled after 15,000 ms, then
	 * every 5,000 ms, until RESTART_TIMEOUT (600,000 ms) has passed since that first wait ended.
	 */
	private final static long INITIAL_RESTART_WAIT_INTERVAL = 15000L;
	private final static long RESTART_WAIT_INTERVAL    =  5000L;
	public  final static int  RESTART_TIMEOUT          = 600000;

	private final DeviceService deviceSvc;
	private final HardwareService hardwareSvc;
	/**
	 * Null until doRun opens it. It is rebuilt after install and again in refreshHardware, so each
	 * stage talks to the device through the newest snapshot; error messages are built from
	 * whichever instance is current.
	 */
	private HardwareHttpDao hardwareHttpDao = null;
	private DeviceLogService deviceLogService = new DeviceLogService();
	private FirmwareUpdateJobDetailsService jobDetailsService = new FirmwareUpdateJobDetailsService();


	/**
	 * Shared with the methods below; its hardware snapshot is overwritten by
	 * updateDeviceFirmwareVersion and by a successful verifyFirmwareUpdate.
	 */
	FirmwareUpdateJob firmwareUpdateJob;
	/**
	 * One context is reused for every service call this thread makes.
	 */
	EvoContext context = new EvoContext();

	public FirmwareUpdateJobThread(FirmwareUpdateJob firmwareUpdateJob, ApplicationContext applicationContext)
	{
		super(firmwareUpdateJob, true, applicationContext);
		this.firmwareUpdateJob = firmwareUpdateJob;
		this.deviceSvc = applicationContext.getBean(DeviceService.class);
		this.hardwareSvc = applicationContext.getBean(HardwareService.class);
	}


	/**
	 * Runs the firmware update job.
	 */
	@Override
	protected void doRun() throws InterruptedException
	{
		setStatusAndMessage(JobStatus.IN_PROGRESS, "Verifying update...");

		// Get device
		Device device = deviceSvc.getDeviceById(firmwareUpdateJob.getDeviceId(), context);
		// A missing device ends the job before anything is logged, since there is no hardware to
		// log against.
		if (device == null)
		{
			throw new JobThreadException("A device with the ID '" + firmwareUpdateJob.getDeviceId() + "' was not found.");
		}

		// Make hardware object
		Hardware hardware = deviceSvc.convertToHardware(device);

		// take a snapshot of all hardware details before beginning the firmware update
		firmwareUpdateJob.setHardwareSnapshot(hardware);
		// The snapshot is persisted before the device is touched, so the log entries in the catch
		// blocks below have hardware details even if a later step fails.
		jobDetailsService.updateJobDetails(firmwareUpdateJob);		// save snapshot

		// get firmware to install
		if (firmwareUpdateJob.getFirmware() == null)
		{
			String message = "Firmware to install was not found.";

			deviceLogService.writeDeviceJobLog(
				hardware,
				firmwareUpdateJob,
				message,
				Level.WARNING,
				JobBatchType.FIRMWARE_UPDATE);

			throw new JobThreadException(message);
		}

		deviceLogService.writeDeviceJobLog(
			hardware,
			firmwareUpdateJob,
			String.format("Installing firmware version %s", firmwareUpdateJob.getFirmware().getFirmwareVersion()),
			Level.INFO,
			JobBatchType.FIRMWARE_UPDATE);

		// validate device (using hardware snapshot)
		validateDeviceManufacturer();

		// setup http connection to device
		Device deviceWrapper = null;
		// validateDeviceManufacturer above runs before any connection, so a brand mismatch fails
		// without contacting the device. A HardwareException from opening the connection or from
		// the MAC check is rethrown as a JobThreadException and is not logged to the device,
		// because it is outside the main try block.
		try
		{
			hardwareHttpDao = new HardwareHttpDao(hardware);
			hardwareSvc.validateHardwareMacMatchesDatabase(device.getId(), hardwareHttpDao, context);

			// get device from database (needed for call to updateDeviceFirmwareVersion)
			deviceWrapper = deviceSvc.getDeviceById(firmwareUpdateJob.getDeviceId(), context);
		}
		catch (HardwareException ex)
		{
			throw new JobThreadException(ex.getMessage(), ex);
		}

		// Every step from here checks for interruption first, and any failure gets a device log
		// entry through the handlers at the end.
		try
		{
			checkInterrupted();
			try
			{
				// Stores the version the device reports right now. The snapshot is then rebuilt,
				// so validateDeviceFirmware compares the target against the live version rather
				// than the stale database value.
				updateDeviceFirmwareVersion(deviceWrapper);
			}
			catch (Exception ex)
			{
				String exceptionMessage = hardwareSvc.getExceptionMessage(hardwareHttpDao, false, ex);
				throw new JobThreadException(exceptionMessage, ex);
			}

			// Read from the hardware built at job start, so the success message shows the version
			// stored before this job ran.
			String prevFwVersion = hardware.getFirmwareVersion();

			checkInterrupted();
			validateDeviceFirmware();

			checkInterrupted();
			try
			{
				setStatusAndMessage(JobStatus.IN_PROGRESS, "Installing (uploading) firmware...");
				installFirmware();
			}
			catch (Exception ex)
			{
				String exceptionMessage = hardwareSvc.getExceptionMessage(hardwareHttpDao, true, ex, "while installing firmware");
				throw new JobThreadException(exceptionMessage, ex);
			}
			
			// recreate the http connection from the current hardware snapshot
			hardwareHttpDao = new HardwareHttpDao(firmwareUpdateJob.getHardwareSnapshot());


			checkInterrupted();
			try
			{
				verifyFirmwareUpdate(hardware);
			}
			catch (InterruptedException ex)
			{
				// Passed through unchanged so the outer handler logs a termination instead of
				// wrapping it as a verification failure.
				throw ex;
			}
			catch (Exception ex)
			{
				String exceptionMessage = hardwareSvc.getExceptionMessage(hardwareHttpDao, true, ex, "after installing firmware");
				throw new JobThreadException(exceptionMessage, ex);
			}
			
			checkInterrupted();
			try
			{
				setStatusAndMessage(JobStatus.IN_PROGRESS, "Refreshing stored info for hardware (scanning)...");
				refreshHardware();
			}
			catch (Exception ex)
			{
				String exceptionMessage = hardwareSvc.getExceptionMessage(hardwareHttpDao, true, ex, "while getting latest hardware info after firmware installation");
				throw new JobThreadException(exceptionMessage, ex);
			}

            // Re-read after the rescan, so the message reports the stored version, e.g. "Installed
            // firmware version 2.0 (previous 1.0)".
            Device deviceUpdated = deviceSvc.getDeviceById(firmwareUpdateJob.getDeviceId(), context);
			String message = String.format("Installed firmware version %s (previous %s)",
				deviceUpdated.getFirmwareVersion(),
				prevFwVersion);

			deviceLogService.writeDeviceJobLog(
				hardware,
				firmwareUpdateJob,
				message,
				Level.INFO,
				JobBatchType.FIRMWARE_UPDATE);

			this.setSuccessMessage(message);
		}
		catch (InterruptedException ex)
		{
			// Uses the snapshot rather than the local hardware, because the snapshot may have been
			// refreshed by earlier steps.
			deviceLogService.writeDeviceJobLog(
				firmwareUpdateJob.getHardwareSnapshot(),
				firmwareUpdateJob,
				"Firmware update job was terminated",
				Level.WARNING,
				JobBatchType.FIRMWARE_UPDATE);
			throw ex;
		}
		catch (JobThreadException ex)
		{
			deviceLogService.writeDeviceJobLog(
				firmwareUpdateJob.getHardwareSnapshot(),
				firmwareUpdateJob,
				ex.getMessage(),
				Level.WARNING,
				JobBatchType.FIRMWARE_UPDATE);
			throw ex;
		}
		catch (Exception ex)
		{
			// Any other exception is logged as SEVERE with a "Firmware update job failed" prefix
			// and rethrown as a JobThreadException.
			String exceptionMessage = hardwareSvc.getExceptionMessage(hardwareHttpDao, false, ex);

			String deviceLogMessage = "Firmware update job failed: " + exceptionMessage;
			deviceLogService.writeDeviceJobLog(
				firmwareUpdateJob.getHardwareSnapshot(),
				firmwareUpdateJob,
				deviceLogMessage,
				Level.SEVERE,
				JobBatchType.FIRMWARE_UPDATE);

			throw new JobThreadException(exceptionMessage, ex);
		}
	}

    /**
     * Needs hardwareHttpDao to be open and device to be non-null; it writes the reported version
     * to the database before rebuilding the snapshot from the same device object.
     */
    private void updateDeviceFirmwareVersion(Device device)
    {
		device.setFirmwareVersion(hardwareHttpDao.getHardwareFirmwareVersion());
        deviceSvc.updateDevice(device, DeviceService.PermissionGroup.HARDWARE_USER, context);

		// cache (latest) hardware details in job object
		Hardware hardware = deviceSvc.convertToHardware(device);
		firmwareUpdateJob.setHardwareSnapshot(hardware);
    }


    private void validateDeviceManufacturer()
    {
		// First, validate current device brand
		DeviceManufacturer deviceBrand = DeviceManufacturer.lookup(firmwareUpdateJob.getHardwareSnapshot().getManufacturer());
		if (deviceBrand == null)
		{
			throw new JobThreadException("Device brand is not set.");
		}
		else if (deviceBrand.equals(DeviceManufacturer.UNKNOWN))
		{
			throw new JobThreadException("Device brand is unknown.");
		}
		else if (deviceBrand.equals(DeviceManufacturer.OTHER))
		{
			throw new JobThreadException("Device brand is not supported.");
		}

        // fail if firmware wasn't set
        if (firmwareUpdateJob.getFirmware() == null)
        {
            throw new JobThreadException("Firmware to install is not defined.");
        }

        // now make sure current device brand matches target firmware
		if (firmwareUpdateJob.getFirmware().getManufacturers() != null && !firmwareUpdateJob.getFirmware().getManufacturers().isEmpty())
		{
			boolean brandMatches = false;
			for (String targetBrand : firmwareUpdateJob.getFirmware().getManufacturers())
			{
				if (deviceBrand.equals(DeviceManufacturer.lookup(targetBrand)))
				{
					brandMatches = true;
					break;
				}
			}

			// fail (throw exception) if brand did not match firmware
			if (!brandMatches)
			{
				String displayBrand = firmwareUpdateJob.getFirmware().getManufacturers().size() == 1 ? "brand" : "brands";
				// For a list [X, Y], toString gives "[X, Y]", so targetBrands becomes "X, Y" and
				// the plural "brands" is used.
				String targetBrands = firmwareUpdateJob.getFirmware().getManufacturers().toString().replace("[", "").replace("]", "");

				String message = String.format(
					"Device brand '%s' does not match target firmware %s: %s",
					deviceBrand.getDisplayName(),
					displayBrand,
					targetBrands);

				// fail the firmware update job
				throw new JobThreadException(message);
			}
		}
        else
        {
            // no defined manufacturers to validate against
            throw new JobThreadException("Firmware to install has no target brands defined.");
        }
    }

	/**
	 * Validates the device and firmware specified in the job
	 */
	private void validateDeviceFirmware()
	{
		// This is the snapshot rebuilt by updateDeviceFirmwareVersion, so model and version come
		// from the freshly stored device.
		Hardware hardware = firmwareUpdateJob.getHardwareSnapshot();

		// Device model
		DeviceModel deviceModel = DeviceModel.lookup(hardware.getModel());
		if (deviceModel == null)
		{
			throw new JobThreadException("Device model is not set.");
		}

		// existing hardware model in database
		if (!canInstallFirmware(deviceModel))
		{
			throw new JobThreadException(String.format(
				"Model '%s' is not supported",
				deviceModel.getDisplayName()));
		}

		// hardware model is supported in firmware model list?
		boolean modelIsSupported = false;
		// Compares the resolved constants by identity. A name that does not resolve gives null,
		// which never equals the non-null deviceModel, so it is skipped.
		for (String modelName : firmwareUpdateJob.getFirmware().getModels())
		{
			DeviceModel model = DeviceModel.lookup(modelName);
			if (model == deviceModel)
			{
				modelIsSupported = true;
				break;
			}
		}

		if (!modelIsSupported)
		{
			throw new JobThreadException(String.format(
				"Device model '%s' does not match target firmware model.",
				deviceModel.getDisplayName()));
		}

		// throw error if requested install firmware version has already been installed
		String targetFirmwareVersion = firmwareUpdateJob.getFirmware().getFirmwareVersion();
		// Refuses to reinstall the version the device already reported.
		if (targetFirmwareVersion.equals(hardware.getFirmwareVersion()))
		{
			throw new JobThreadException(String.format(
				"Target version '%s' already installed",
				targetFirmwareVersion));
		}

		// IP Address
		String ipAddress = hardware.getNetworkConfig() == null ? null : hardware.getNetworkConfig().getIpAddress();
		if (ipAddress == null)
		{
			throw new JobThreadException("Device IP Address is not set");
		}
	}

	private boolean canInstallFirmware(DeviceModel deviceModel)
	{
		// deviceModel cannot be null on this path, because validateDeviceFirmware rejects null
		// first.
		return deviceModel != DeviceModel.OTHER && deviceModel != DeviceModel.UNKNOWN && deviceModel != null;
	}

	/**
	 * Installs the firmware.
	 */
	private void installFirmware()
	{
		hardwareHttpDao.installFirmware(firmwareUpdateJob.getFirmware());
	}

	/**
	 * Verifies the hardware firmware version after an update.
	 */
	private void verifyFirmwareUpdate(Hardware hardware) throws InterruptedException
	{
		// The loop has two phases: first read the version until it equals the target, then read
		// the MAC until it is valid. Example with previous 1.0 and target 2.0: a reading of 1.0,
		// or an empty one, keeps polling; 2.0 marks the version verified; 1.5 breaks at once, and
		// the final throw reports the mismatch.
		String updatedFw = null; // the updated firmware version
		String targetFw = firmwareUpdateJob.getFirmware().getFirmwareVersion(); // the target firmware version
		String prevFw = firmwareUpdateJob.getHardwareSnapshot().getFirmwareVersion(); // original device FW prior to update
		String prevMac = firmwareUpdateJob.getHardwareSnapshot().getNetworkConfig().getMacAddress();
		
		String updatedMac = null;
		boolean fwVersionVerified = false;

		// Kept only as the cause of the "Error verifying update" exception when no version was
		// ever read.
		Exception lastError = null;

		// first wait INITIAL_RESTART_WAIT_INTERVAL before checking device FW version
		Thread.sleep(INITIAL_RESTART_WAIT_INTERVAL);

		// The deadline counts from after the initial sleep, so verification can last about 615 s
		// plus one extra wait interval.
		long timeoutTime = System.currentTimeMillis() + RESTART_TIMEOUT;	// 10 minutes

		while (System.currentTimeMillis() < timeoutTime)
		{
			checkInterrupted();

			// update status with attempts remaining
			setStatusAndMessage(JobStatus.IN_PROGRESS, getVerifyFirmwareUpdateStatus(hardware, timeoutTime));

			try
			{
				// Verify firmware update
				if (!fwVersionVerified)
				{
					updatedFw = hardwareHttpDao.getHardwareFirmwareVersion();

					if (updatedFw != null &&
						!updatedFw.trim().isEmpty() &&
						!updatedFw.equals(prevFw) &&
						!updatedFw.equals(targetFw))
					{
						break; /* verification failed */
					}

					// Once this is set, later passes skip the version read and only poll the MAC.
					fwVersionVerified = updatedFw != null && updatedFw.equals(targetFw);
				}

				// Verify mac address after firmware update
				if (fwVersionVerified)
				{
					updatedMac = hardwareHttpDao.getMacAddress();
					// A blank or "unset" MAC is treated as not ready yet and polled again; an
					// invalid MAC is handled the same way.
					if (updatedMac == null || updatedMac.trim().isEmpty() || updatedMac.equals("unset"))
					{
						EvoLogger.warning("Mac Address reported as undefined by hardware after firmware install, rechecking...");
						updatedMac = null;	// ensure set to null before continuing
					}
					else if (!NetworkUtils.macAddressIsValid(updatedMac))
					{
						updatedMac = null;	// ensure set to null before continuing
					}
					else
					{
						// Verification passed
						break;
					}
				}

			}
			catch (Exception ex)
			{
				// set error, sleep, try again
				lastError = ex;
			}

			// Sleeps after exceptions and failed readings alike, so a device that is down is
			// polled at a steady rate.
			Thread.sleep(RESTART_WAIT_INTERVAL);
		}

		/* the updated FW version was not read, fail */
		if (updatedFw == null)
		{
			// This is reached when every version read threw or returned null before the deadline.
			throw new JobThreadException("Error verifying update", lastError);
		}

		/* no valid MAC address was read after the update, fail */
        if (fwVersionVerified && updatedMac == null)
        {
			throw new JobThreadException("Error verifying update: MAC address not set after firmware install");
        }

        // The MAC must match the pre-install value, ignoring case; updatedMac is non-null here
        // because of the check above.
        if (fwVersionVerified && !updatedMac.equalsIgnoreCase(prevMac))
        {
			throw new JobThreadException(String.format("Error verifying update: after firmware install MAC address (%s) does not equal pre update value (%s)", updatedMac, prevMac));
        }


		if (fwVersionVerified)
		{
	        // On success the database gets the verified version and the snapshot is rebuilt;
	        // refreshHardware then uses that snapshot.
	        Device device = deviceSvc.getDeviceById(firmwareUpdateJob.getDeviceId(), context);
			device.setFirmwareVersion(updatedFw);
			deviceSvc.updateDevice(device, DeviceService.PermissionGroup.HARDWARE_USER, context);

			// refresh cached (latest) hardware details in job object
			Hardware hardwareSnapshot = deviceSvc.convertToHardware(device);
			firmwareUpdateJob.setHardwareSnapshot(hardwareSnapshot);

			return;
		}

		// This is reached on timeout while the device still reports the previous or a blank
		// version, or after the break on an unexpected version.
		throw new JobThreadException(String.format("After install: Firmware version '%s' does not match target version '%s'", updatedFw, targetFw));
	}

	/**
	 * Gets a status message for reconnect attempts.
	 */
	private String getVerifyFirmwareUpdateStatus(Hardware hardware, long timeoutTime)
	{
		// Check if there are any attempts remaining
		int timeoutInSeconds = calculateNumberOfRetries(hardware, timeoutTime);
		return String.format("Re-connecting to hardware after firmware install ... Max of %d retries left", timeoutInSeconds);
	}

	/**
	 * Estimates how many re-connect retries are left before the timeout is reached.
	 */
	private int calculateNumberOfRetries(Hardware hardware, long timeoutTime)
	{
		// count down number of retries remaining with an estimated ping and retry interval
		int timeoutInSeconds = 0;

		long timeoutRemaining = timeoutTime - System.currentTimeMillis();

		if (timeoutRemaining > 0)
		{
			// Each retry is assumed to take the 5 s wait plus 30 s, so 35,000 ms. For example,
			// 600,000 ms remaining gives 17; once the deadline has passed the result is 0.
			timeoutInSeconds = (int)(timeoutRemaining / (RESTART_WAIT_INTERVAL + 30000) );
		}

		return timeoutInSeconds;
	}



	private void refreshHardware() throws InterruptedException
	{
		Hardware hardware = firmwareUpdateJob.getHardwareSnapshot();
		// Reassigns the shared connection so that doRun's error message for this stage describes
		// the rescan connection.
		hardwareHttpDao = new HardwareHttpDao(hardware);
		// updates device in database with latest hardware info
		hardwareSvc.getIpScanHardwareAndUpdateDevice(hardware, hardwareHttpDao, context);
	}

}
