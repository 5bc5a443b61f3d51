/*
 * Runs one validate-points job on its own thread. doRun logs in as admin, loads the job's device,
 * checks that it has a device template, and saves the device's name and IP address to the job
 * details. It then applies the template, asking for point validation only for SNMP devices, and
 * turns the result's info messages into the success message. The constructor takes the device and
 * details services from the Spring context.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.nio.channels.ClosedByInterruptException;

import javax.security.auth.login.LoginException;

import org.springframework.context.ApplicationContext;

/**
 * 
 * This is the thread for validate points job.
 *
 */
public class ValidatePointsJobThread extends JobThread {

	private final DeviceService deviceService;
	
	private final ValidatePointsJobDetailsService validatePointsJobDetailsService;
	
	private final ValidatePointsJobDto validatePointsJobDto;
	
	/**
	 * Instantiates a new validate points job thread.
	 *
	 * @param job the job
	 * @param applicationContext the application context
	 */
	public ValidatePointsJobThread(ValidatePointsJobDto job, ApplicationContext applicationContext) {
		super(job, true, applicationContext);
		// Reads the job back through getJob() and casts it, so the field holds the object the base
		// class keeps.
		this.validatePointsJobDto = (ValidatePointsJobDto) getJob();
		this.deviceService = applicationContext.getBean(DeviceService.class);
		this.validatePointsJobDetailsService = applicationContext.getBean(ValidatePointsJobDetailsService.class);
	}

	/**
	 * Do run.
	 *
	 * @throws InterruptedException the interrupted exception
	 */
	@Override
	protected void doRun() throws InterruptedException {

		try {
			EnvironetLoginModule environetLoginModule =
					new EnvironetLoginModule();
			environetLoginModule.loginAsAdmin();
		} catch (LoginException ex) {
			// Wraps the checked LoginException in an unchecked exception, since doRun may only
			// throw InterruptedException.
			throw new RuntimeException("Evo admin login failed.", ex);
		}

		DeviceDto deviceDto = deviceService.getDevice(validatePointsJobDto.getDeviceId());
		// An unknown device ID fails the job, with the ID as the message argument.
		if (deviceDto == null) {
			throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND,
					new Object[] {validatePointsJobDto.getDeviceId()});
		}
		// Checked here because the progress message below calls getName() on the template.
		if (deviceDto.getDeviceTemplate() == null) {
			throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED,
					new Object[] {deviceDto.getName()});
		}
		
		// Device name and IP are saved before the status changes to in progress.
		updateJobDetails(deviceDto);

		// This check comes after the details are saved and before the template is applied.
		checkInterrupted();

		// A StringBuilder so that the result's info messages can be appended to this progress
		// line.
		StringBuilder message = new StringBuilder(LocaleService.formatMessage(
				MessageKeys.JOB_THREAD_VALIDATE_POINTS_IN_PROGRESS,
				new Object[] {deviceDto.getName(), deviceDto.getDeviceTemplate().getName()}));
		setStatusAndMessage(JobStatus.IN_PROGRESS, message.toString());

		// Validation is requested only when a network configuration exists and its protocol is
		// SNMP; a null configuration or any other protocol gives false.
		boolean validatePoints = false;
		if (deviceDto.getNetworkConfig() != null && 
				deviceDto.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.SNMP) {
			validatePoints = true;
		}
		try {
			BatchResultDto result = deviceService.applyDeviceTemplate(validatePointsJobDto.getDeviceId(), validatePoints);
			for (BatchResultDto.BatchMessage infoMessage : result.getInfoMessages()) {
				message.append("\n").append(infoMessage.getMessage());
			}
		} catch (EvoIOException e) {
			// An EvoIOException caused by a channel closed on interrupt is rethrown as
			// InterruptedException, so a cancelled job is reported as interrupted; any other I/O
			// error propagates unchanged.
			if (e.getCause() != null && e.getCause() instanceof ClosedByInterruptException) {
				throw new InterruptedException();
			}
			throw e;
		}
		
		// The success message is the progress line plus one line per info message; for example,
		// two info messages give three lines.
		setSuccessMessage(message.toString());
	}

	/**
	 * Update job details.
	 *
	 * @param deviceDto the device dto
	 */
	private void updateJobDetails(DeviceDto deviceDto) {
		
		// Without a network configuration the DTO keeps whatever IP address it already had.
		if (deviceDto.getNetworkConfig() != null) {
			validatePointsJobDto.setIpAddress(deviceDto.getNetworkConfig().getIpAddress());
		}
		
		// Stored name is the location name, a space, then the device name; location "Lab" and
		// device "AHU-1" give "Lab AHU-1".
		validatePointsJobDto.setName(deviceDto.getLocation().getName() + " " + deviceDto.getName());
		
		// Written in the service's own transaction, so it is committed before the template is
		// applied.
		validatePointsJobDetailsService.updateJobDetails(validatePointsJobDto);
	}


}
