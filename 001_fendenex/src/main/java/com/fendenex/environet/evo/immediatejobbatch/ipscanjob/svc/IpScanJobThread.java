/*
 * Background job that probes one IP address and records a verdict on its `IpScanJob`. If a device
 * is already registered at that address, the job reports it without any network request. Otherwise
 * `HardwareHttpDao` queries the address, and the response is converted to `Hardware` and merged
 * with the job's hardware. The result is then checked in order: model and firmware, then account
 * type, then whether the MAC address is already in use. Only an admin login with no device at that
 * MAC sets `canAddHardware` to true. Every outcome, errors included, ends as a success message,
 * and the job is written back to `ImmediateJobBatchService`.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.common.DeviceModel;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import org.springframework.context.ApplicationContext;

public class IpScanJobThread extends JobThread {
	private IpScanJob ipScanJob;
	private final HardwareService hardwareService;
	private final DeviceService deviceService;
	private final ImmediateJobBatchService immediateJobBatchService;
	/**
	 * A fresh context per thread, used only for the MAC address lookup.
	 */
	private EvoContext context = new EvoContext();

	public IpScanJobThread(IpScanJob ipScanJob, ApplicationContext applicationContext) {
		super(ipScanJob, false, applicationContext);
		this.ipScanJob = ipScanJob;
		this.hardwareService = applicationContext.getBean(HardwareService.class);
		this.deviceService = applicationContext.getBean(DeviceService.class);
		this.immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
	}

	@Override
	protected void doRun() throws InterruptedException {
		setStatusAndMessage(JobStatus.IN_PROGRESS, "Scanning...");
		
		Hardware hardware = ipScanJob.getHardware();
		HardwareHttpDao httpDao = new HardwareHttpDao(hardware);
		//assume we can't add hardware for errors and cases where a Device already exists
		ipScanJob.setCanAddHardware(false);

	    String message;
		// `doRun` declares `InterruptedException`, and these checks let a cancelled job stop
		// between steps, here before any request is sent.
		checkInterrupted();
		
		//check if a device already exists with this ip address
		if (this.ipScanJob.getExistingDevice() != null) {
			// The existing device, once converted, replaces the job's hardware so the client sees
			// the registered record.
			this.ipScanJob.setHardware(deviceService.convertToHardware(this.ipScanJob.getExistingDevice()));
		    message = "Hardware with this IP address already added";
		}
		else {
			//try and get hardware data from the device via http and snmp requests
			ApiGetResponse hardwareValuesDiscovery = null;
			// A discovery failure is only logged; the null response left behind is resolved below
			// from the connection info.
			try {
				hardwareValuesDiscovery = httpDao.getHardwareValuesDiscovery();
			}
			catch (Exception e) {
				EvoLogger.warning(String.format("IP Scan failed for IP address: %s", hardware.getNetworkConfig().getIpAddress() ), e);
			}

			checkInterrupted();
			
			// Connection info is read after the attempt whether or not it threw, and it decides
			// the error message.
			Device.ConnectionInfo connectionInfo = httpDao.getConnectionInfo();
			if (connectionInfo == null) {
			    message = "Unexpected error occurred";
			} else if (hardwareValuesDiscovery == null) {
				// If the connection succeeded but no data came back, the result is a generic
				// error. Otherwise the message depends on the connection type: HTTP gets the HTTP
				// message and any other type is reported as an SNMP failure.
				if (Boolean.TRUE.equals(connectionInfo.getConnectionSuccessful())) {
				    message = "Unexpected error occurred";
				} else if (BaseConnectionInfoDto.ConnectionType.HTTP.name().equals(connectionInfo.getConnectionType())) {
				    message = "No response to HTTP/HTTPS request";
				} else {
				    message = "No response to SNMP ping";
				}
			} else {
				//convert to hardware then update the hardware with template settings
				Hardware hardwareIpScan = hardwareService.convertApiGetResponseToHardware(hardwareValuesDiscovery, connectionInfo, hardware.getNetworkConfig().getIpAddress() );
				// The discovered values are combined with the job's hardware in `REPLACE` list
				// mode before the model and firmware check.
				deviceService.applyTemplateChangesToDevice(hardware, hardwareIpScan, DeviceService.BatchUpdateListMode.REPLACE);

				// Only a supported model and firmware pair goes on to the credential and MAC
				// checks.
				if (hardwareService.isValidIpScanModelAndFirmwareVersion(hardwareIpScan)) {
					//setup the result message
					if (Boolean.TRUE.equals(connectionInfo.getConnectionSuccessful())) {				
						// Account and connection types are compared as enum name strings.
						if (BaseConnectionInfoDto.AccountType.ADMIN.name().equals(connectionInfo.getAccountType())) {
							//check if a device already exists with that mac address (regardless of the ip address used)
							String macAddress = hardwareIpScan.getNetworkConfig().getMacAddress();
							// The MAC lookup catches hardware already registered under a different
							// IP address.
							Device device = deviceService.getDeviceByMacAddress(macAddress, context );
							
							if (device != null) {
								message = String.format("Hardware (%s) with this MAC Address already added.", device.getNetworkConfig().getIpAddress() );
								ipScanJob.setCanAddHardware(false);
							}
							else {
								message = "Ready to add";
								ipScanJob.setCanAddHardware(true);
							}
						}
						else if (BaseConnectionInfoDto.AccountType.GUEST.name().equals(connectionInfo.getAccountType())) {
							// A guest account counts as failed credentials. Any other non-admin
							// type is reported as unauthorized.
							message = "Login failed - invalid credentials";
						}
						else {
							message = "Unauthorized - admin access denied";
						}
					} else if (BaseConnectionInfoDto.ConnectionType.HTTP.name().equals(connectionInfo.getConnectionType())) {
					    message = "No response to HTTP/HTTPS request";
					} else {
					    message = "No response to SNMP ping";
					}
				}
				else { 
					EvoLogger.warning(String.format("Unsupported firmware (%s) for model (%s).", hardwareIpScan.getFirmwareVersion(), hardwareIpScan.getModel()) );
					
					//convert from text to device model
					DeviceModel deviceModel = DeviceModel.lookup(hardwareIpScan.getModel() );
					// A null or `UNKNOWN` lookup means the hardware is unsupported. A recognized
					// model gets the model message, with " (deprecated firmware)" added unless the
					// model is `OTHER`. For example, `OTHER` gives the message without the suffix.
					if (deviceModel == null || DeviceModel.UNKNOWN.equals(deviceModel)) {
						//unsupported hardware
						message = "Unspported hardware";
					}
					else {
						//unsupported geist model
						message = "Unsupported Geist model";
						if (DeviceModel.OTHER.equals(deviceModel) == false) {
							message += " (deprecated firmware)";
						}
					}
				}
			}
		}

		// Errors are reported through the success message too. `canAddHardware` is what marks a
		// usable result.
		setSuccessMessage(message);
		immediateJobBatchService.replaceJob(ipScanJob);
	}
}
