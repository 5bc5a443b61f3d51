package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.ConnectionInfo;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceEmailConfig.DeviceEmailTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceHttpConfig.DeviceHttpUser;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceNetworkConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpTrapTarget;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSnmpConfig.DeviceSnmpV3Config;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device.DeviceSystemConfig;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.firmware.svc.FirmwareService;
import com.fendenex.environet.evo.hardware.data.Gdp;
import com.fendenex.environet.evo.hardware.data.HardwareGdpDao;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse.Address;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse.SnmpTarget;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse.SnmpV3User;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse.User;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpInfoReply;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareConnectionResults;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareCsvImport;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareList;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Discovers Geist hardware by GDP broadcast or HTTP IP scan, converts the replies into Hardware
 * and Device objects, and queues job batches that configure, rescan or update firmware on stored
 * devices. Each instance builds its own DAO, parser and services in field initializers.
 */
@Service
public class HardwareService {

    // Device constants
    public static final String FACTORY_IP = "192.168.123.123";

    // Discovery constants
    public static final String DISCOVERY_PROTOCOL_GDP = "GDP";
    /**
     * These are model codes as reported by the hardware. setDeviceInfoFromHardwareModel maps them,
     * alongside DeviceModel enum names, to DeviceModel display names.
     */
    public static final String DISCOVERY_PROTOCOL_IPSCAN = "IP-SCAN";
    public static final String MODEL_IMD_UPGRADABLE_V1 = "I-02";
    public static final String MODEL_IMD_UPGRADABLE_V2 = "I-03";
    public static final String MODEL_RV4_VERTICAL = "Pow-Swi-250-DB";
    public static final String MODEL_RV4_HORIZONTAL = "Pow-Swi-250-DBU";
    public static final String MODEL_WATCHDOG_15 = "BB-TH";
    public static final String MODEL_WATCHDOG_15_P = "BB-TH-P";
    public static final String MODEL_WATCHDOG_100 = "BB-REL-THA4";

    // Hardware DAO
    private HardwareGdpDao hardwareGdpDao = new HardwareGdpDao();
    
    // Job batch service
    private final JobBatchService jobBatchService;
    
    // Device service    
    private final DeviceService deviceService;
    
    // Firmware service    
    private FirmwareService firmwareService = new FirmwareService();
    
    // Hardware CSV parser
    private HardwareCsvParser hardwareCsvParser = new HardwareCsvParser();
    
    // Immediate job batch service    
    private final ImmediateJobBatchService immediateJobBatchService;

    // Constants
    private static final int DISCOVERY_DEFAULT_DURATION = 10000;

    public HardwareService(JobBatchService jobBatchService, DeviceService deviceService,
            ImmediateJobBatchService immediateJobBatchService) {
        this.jobBatchService = jobBatchService;
        this.deviceService = deviceService;
        this.immediateJobBatchService = immediateJobBatchService;
    }

    /**
     * Returns a list of Geist GDP hardware based on the specified parameters.
     * The models are also filtered by model and firmware version.
     */
    public HardwareList getGdpHardwareList(GdpHardwareParams params, Query query, EvoContext evoContext) {

        // Initialize
        List<Hardware> hardwareList = null;
        
        // Check to see if IPv6 is supported on the network card
        if (params.isUseIPv6() && !NetworkUtils.supportsIPv6()) {
            
            throw new InvalidParameterException("IPv6 not configured correctly or network card does not support IPv6.");
        }

        // Validate IP address(es) 
        if ((params.getIpAddresses() == null) || (params.getIpAddresses().isEmpty())) {

            throw new InvalidParameterException("At least one IP address must be specified.");
        }
        // Every address is checked before any broadcast, so one bad entry aborts the whole
        // discovery.
        for (String ipAddress : params.getIpAddresses()) {
            
            if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
                
                throw new InvalidParameterException(String.format("Invalid IP address: %s", ipAddress));
            }
        }

        // Call the DAO to get the list of information objects
        List<GdpInfoReply> infoList = this.hardwareGdpDao.runDiscovery(params);

        // Convert the list of information objects to a list of hardware objects
        if (infoList != null) {
            
            // hardwareList stays null when the DAO returns null. removeDatabaseHardwareFromList
            // passes that null through, and the result has no list and a count of 0.
            hardwareList = new ArrayList<>();
            for (GdpInfoReply infoReply : infoList) {
                
                Hardware hardware = convertGdpReplyToHardware(infoReply);

                // Only include Geist hardware that is still configurable (not configured with an admin account)
                //    or that is still at the factory default IP address
                String hardwareIpAddress = hardware.getNetworkConfig().getIpAddress();
                // Hardware is kept when configurable is true or unknown (null), or when its IP is
                // missing or is still FACTORY_IP. A configured unit still at the factory address
                // therefore appears. The model must also be a known Geist model, whatever the
                // other conditions say.
                if ((hardware.getConfigurable() == null || hardware.getConfigurable() || hardwareIpAddress == null || hardwareIpAddress.equals(FACTORY_IP))
                        && (this.isValidGeistHardwareModel(hardware))) {

                    // Skip older hardware models and firmware versions
                    DeviceModel model = DeviceModel.lookup(hardware.getModel());
                    // R series V4 hardware is never returned from GDP discovery, whatever its
                    // firmware version.
                    if(DeviceModel.GEIST_R_SERIES_V4==model) { //geist r series v4 models are always skipped
                        continue; //skip this hardware and go to the next one
                    }else if(DeviceModel.GEIST_UPGRADEABLE_SERIES_V1==model || DeviceModel.GEIST_WATCHDOG_15==model || DeviceModel.GEIST_WATCHDOG_100==model){ //geist imd upgradeable, watchdogs 15 and 100 firmware must be above v3.3
                        // Hardware is skipped when the result is 0 or less. For example, "3.4.0"
                        // has the prefix "3.4", which sorts above "3.3", so it is kept; "3.3.1"
                        // has the prefix "3.3", which is equal, so it is skipped. A null result,
                        // from a missing version or one shorter than three characters, keeps the
                        // hardware.
                        Integer result = compareFirmwareVersion(hardware.getFirmwareVersion(), "3.3");    
                        if(result!=null && result <=0){
                            continue; //skip this hardware and go to the next one
                        }
                    }
                    // The same rule applies with "5.1": "5.2.0" is kept, while "5.1.7" (prefix
                    // equal) and "5.0" (prefix lower) are skipped. A null result again keeps the
                    // hardware.
                    if(DeviceModel.GEIST_R_SERIES_V5==model){ //geist r series v5 models must be above v5.1
                        Integer result = compareFirmwareVersion(hardware.getFirmwareVersion(), "5.1");
                        if(result!=null && result <=0){

                            continue; //skip this hardware and go to the next one
                        }
                    }


                    hardwareList.add(hardware);
                }
            }
        }

        // Remove hardware from the database, just return hardware that has not already been imported into the database
        List<Hardware> filteredList = removeDatabaseHardwareFromList(hardwareList);

        // Apply optional query
        if (filteredList != null) {
            
            // The query runs on the in-memory list after stored devices have been removed, so the
            // count below reflects both filters.
            filteredList = query.execute(filteredList).getResults();
        }

        HardwareList filteredHardwareList = new HardwareList();
        filteredHardwareList.setHardwareList(filteredList);
        filteredHardwareList.setTotalCount(filteredList != null ? filteredList.size() : 0);
        
        return filteredHardwareList;
    }

    /**
     * Returns the Geist GDP hardware for the specified MAC address.
     */
    public Hardware getGdpHardware(String macAddress, List<String> ipAddresses) {

        Hardware hardware = null;
        GdpInfoReply infoReply = null;

        String exceptionText = String.format("GDP info request failed for hardware at mac address (%s).", macAddress);

        // Call the DAO to get the information object for the one device
        try {

            // Any failure in the DAO or in conversion is rethrown as a HardwareException whose
            // message names the MAC address.
            infoReply = this.hardwareGdpDao.requestInfo(macAddress, ipAddresses);
            if (infoReply != null) {

                hardware = convertGdpReplyToHardware(infoReply);
            }

        } catch (Exception e) {

            throw new HardwareException(String.format("%s Reason: %s", exceptionText, e.getMessage()), e);
        }

        // These checks sit outside the try so their HardwareExceptions are not caught and wrapped
        // a second time. A null reply means no device answered for this MAC.
        if (infoReply == null) {

            throw new HardwareException(String.format("%s Reason: no response from hardware.", exceptionText));
        } else if (!(this.isValidGeistHardwareModel(hardware))) {

            throw new HardwareException(String.format("%s Reason: Unsupported hardware model found: %s", exceptionText, hardware.getModel()));
        }

        return hardware;
    }

    /**
     * Creates an immediate job batch jobs to get hardware for each of the IP addresses in the parameters and update the corresponding devices.
     */
    public JobBatchDto createIpScanJobBatch(IpScanHardwareParams params, EvoContext evoContext) {

        // Combine all target IPs into a single, unique and sorted list of target IPs

        if (params == null) {
            
            throw new InvalidParameterException("No parameters specified for IP scan.");
        }
        List<String> ipAddressList = ipAddressesToUniqueSortedList(params.getTargetIps());

        if ((ipAddressList == null) || (ipAddressList.isEmpty())) {

            throw new InvalidParameterException("Must specify at least one IP address.");
        } else if ((params.getUserName() == null) || (params.getUserName().trim().isEmpty())) {

            throw new InvalidParameterException("Must specify an administrator user name for the device.");
        } else if ((params.getPassword() == null) || (params.getPassword().trim().isEmpty())) {

            throw new InvalidParameterException("Must specify an administrator password for the device.");
        }

        // lookup returns null for any name that is not a known HttpProtocolToUse.
        HttpProtocolToUse httpProtocolToUse = HttpProtocolToUse.lookup(params.getHttpProtocolToUse());
        if (httpProtocolToUse == null) {

            // Invalid HTTP protocol to use
            throw new InvalidParameterException(String.format("Invalid HTTP Protocol specified: '%s'.  Must be one of: '%s', or '%s'.",
                                                               params.getHttpProtocolToUse(), HttpProtocolToUse.HTTP.name(), HttpProtocolToUse.HTTPS.name()));
        }

        // Determine which devices already exist in the database, keyed by IP address
        Map<String, Device> existingDeviceMap = new HashMap<String, Device>();

        // A null query loads every device. Only devices whose IP is in the scan list are kept,
        // keyed by IP.
        QueryResult queryResult = deviceService.getDevices(null, evoContext);
        if ((queryResult != null) && (queryResult.getResults() != null)) {

            for (Device device : (List<Device>) queryResult.getResults()) {

                if (device.getNetworkConfig() != null) {

                    String ipAddress = device.getNetworkConfig().getIpAddress();
                    if (NetworkUtils.ipAddressIsValid(ipAddress) && ipAddressList.contains(ipAddress)) {

                        // If two stored devices share an IP, the one loaded last wins.
                        existingDeviceMap.put(ipAddress, device);
                    }
                }
            }
        }

        // Create the list of IP scan jobs
        List jobList = new ArrayList<>();
        for (String ipAddress : ipAddressList) {

            Hardware hardware = makeHardwareFromIpScanParams(params, ipAddress);

            // Update device parameters
            IpScanJob ipScanJob = new IpScanJob();
            // This is null when no stored device has this IP.
            ipScanJob.setExistingDevice(existingDeviceMap.get(ipAddress));
            ipScanJob.setHardware(hardware);

            // Add the job to the job list
            jobList.add(ipScanJob);
        }

        // Create the immediate job batch
        JobBatchDto jobBatch = new JobBatchDto();
        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(ImmediateJobBatchService.ImmediateJobBatchType.IP_SCAN.name());
        // The returned batch is the one created by the service, not the local object built above.
        jobBatch = this.immediateJobBatchService.createJobBatch(jobBatch);

        return jobBatch;
    }

    /**
     * Gets the job batch with the specified batch id.  Extends the timeout of the job batch.
     */
    public JobBatchDto getIpScanJobBatch(String jobBatchId) {

        return this.immediateJobBatchService.getJobBatchKeepAlive(jobBatchId);
    }
    
    public boolean isValidIpScanModelAndFirmwareVersion(Hardware hardware) {
        
        // Returns false when the model or firmware is missing, or when the firmware is below the
        // minimum for its model; models with no listed minimum pass. Models are compared with
        // DeviceModel display names. A null comparison fails: "4.3" against "4.3.2" returns false
        // because it is shorter.
        String model = hardware.getModel();
        String firmwareVersion = hardware.getFirmwareVersion();
        
        if ((model == null) || (model.trim().isEmpty())) {
        
            return false;
        } else if ((firmwareVersion == null) || (firmwareVersion.trim().isEmpty())) {
        
            return false;
        }
        
        // I-02 IMD Upgradeable
        if (DeviceModel.GEIST_UPGRADEABLE_SERIES_V1.getDisplayName().equals(model)) {

            // The minimum is "2", so only the first character is compared: "2.0.1" passes and
            // "1.9" fails.
            Integer result = compareFirmwareVersion(firmwareVersion, "2");
            if (result == null || result < 0) {                
                
                return false;
            }
        }

        // BB-TH Watchdog 15 or BB-REL-THA4 Watchdog 100
        if (DeviceModel.GEIST_WATCHDOG_15.getDisplayName().equals(hardware.getModel()) 
                || DeviceModel.GEIST_WATCHDOG_100.getDisplayName().equals(model)) {

            Integer result = compareFirmwareVersion(firmwareVersion, "3");    
            if (result == null || result < 0) {                
                
                return false;
            }
        }

        // Pow-Swi-250-DB RV4 Vertical or Pow-Swi-250-DBU RV4 Horizontal
        if (DeviceModel.GEIST_R_SERIES_V4.getDisplayName().equals(model)) {

            // "4.4.0" passes and "4.3.1" fails, because its prefix "4.3.1" sorts below "4.3.2".
            Integer result = compareFirmwareVersion(firmwareVersion, "4.3.2");
            if (result == null || result < 0) {                                
                
                return false;
            }
        }

        // RV3, 1000, 1200, 1250, 1400
        if (DeviceModel.GEIST_R_SERIES_V3.getDisplayName().equals(model)
                || DeviceModel.GEIST_WATCHDOG_1000.getDisplayName().equals(model)
                || DeviceModel.GEIST_WATCHDOG_1200.getDisplayName().equals(model)
                || DeviceModel.GEIST_WATCHDOG_1250.getDisplayName().equals(model)                
                || DeviceModel.GEIST_WATCHDOG_1400.getDisplayName().equals(model)) {

            // "3.16.0" passes and "3.15.1" fails against the five-character prefix "3.15.2".
            Integer result = compareFirmwareVersion(firmwareVersion, "3.15.2");
            if (result == null || result < 0) {                
                
                return false;
            }
        }
        
        return true;        
    }

    /**
     * Returns true if the model for the specified hardware is a valid Geist hardware model.
     * Otherwise, returns false.
     */
    public boolean isValidGeistHardwareModel(Hardware hardware) {

        // Null hardware, a model that lookup cannot resolve, UNKNOWN and OTHER all yield false.
        boolean isValidDeviceModel = false;

        if (hardware != null) {

            String model = hardware.getModel();
            DeviceModel deviceModel = DeviceModel.lookup(model);
            if ((deviceModel != null) && (DeviceModel.UNKNOWN != deviceModel) && (DeviceModel.OTHER != deviceModel)) {

                isValidDeviceModel = true;
            }
        }
        
        return isValidDeviceModel;
    }

    /**
     * Gets the hardware for the device with the specified device id.
     * The results are used to update the device.
     * If an existing HTTP DAO is specified, it is used for credentials to authenticate on the hardware.
     * Otherwise, an HTTP DAO is created from the specified hardware.
     */
    public void getIpScanHardwareAndUpdateDevice(Hardware hardware, HardwareHttpDao httpDao, EvoContext evoContext) {

        // Validate device
        Device existingDevice = this.deviceService.getDeviceById(hardware.getId(), evoContext);
        // An id with no stored device makes this method a silent no-op; no scan is made and
        // nothing is saved.
        if (existingDevice != null) {

            // Create HTTP DAO if needed
            if (httpDao == null) {

                httpDao = new HardwareHttpDao(hardware);
            }

            Hardware hardwareFromHttpResult;
            try {

                // If the scan throws, the finally block still saves the DAO's connection info
                // before the exception propagates, so the device records the failed attempt. If
                // that save throws in turn, its exception replaces the scan's.
                hardwareFromHttpResult = getIpScanHardwareWithAdmin(hardware, httpDao);

            } finally {
                
                // Update connection info
                updateDeviceConnectionInfo(existingDevice.getId(), httpDao, evoContext);
            }

            // Don't wipe out existing device type value
            if ((existingDevice.getDeviceType() != null) && (!existingDevice.getDeviceType().trim().isEmpty())) {

                hardwareFromHttpResult.setDeviceType(existingDevice.getDeviceType());
            }

            // Convert null DNS addresses to empty strings
            if (hardwareFromHttpResult.getNetworkConfig().getDnsAddress1() == null) {

                // Empty strings are used instead of null so that the REPLACE update below carries
                // an explicit DNS value. The conversion leaves these fields null when the device
                // reports none.
                hardwareFromHttpResult.getNetworkConfig().setDnsAddress1("");
            }
            if (hardwareFromHttpResult.getNetworkConfig().getDnsAddress2() == null) {

                hardwareFromHttpResult.getNetworkConfig().setDnsAddress2("");
            }

            // Replace null SNMP trap targets with blank targets
            if (hardwareFromHttpResult.getSnmpConfig() != null) {

                if (hardwareFromHttpResult.getSnmpConfig().getTrapTarget1() == null) {

                    // Blank targets replace missing ones for the same reason; the conversion nulls
                    // out any target that has no field set.
                    hardwareFromHttpResult.getSnmpConfig().setTrapTarget1(new DeviceSnmpTrapTarget());
                }
                if (hardwareFromHttpResult.getSnmpConfig().getTrapTarget2() == null) {

                    hardwareFromHttpResult.getSnmpConfig().setTrapTarget2(new DeviceSnmpTrapTarget());
                }
            }

            // A null list of email targets is replaced with an empty list so it is treated as "no targets"
            if (hardwareFromHttpResult.getEmailConfig() != null) {

                if (hardwareFromHttpResult.getEmailConfig().getEmailTargets() == null) {

                    hardwareFromHttpResult.getEmailConfig().setEmailTargets(new ArrayList<DeviceEmailTarget>());
                }
            }

            // Update the database device
            this.updateDevice(existingDevice.getId(), hardwareFromHttpResult, DeviceService.BatchUpdateListMode.REPLACE, httpDao, evoContext);
        }
    }

    /**
     * Fires off an asynchronous job batch of hardware scan jobs to update devices matching the specified query.
     */
    public JobBatchDto getIpScanHardwareAndUpdateDevicesAsync(Query query, EvoContext evoContext) {

        // Create device updater asynchronous job
        JobBatchDto jobBatch = new JobBatchDto();

        // Iterate through the list of devices and add each device to the hardware scan job set
        List jobList = new ArrayList<>();

        // getDatabaseHardwareList adds the hardwareFound filter to this query, and each device's
        // current Hardware becomes its job's snapshot.
        HardwareList hardwareList = getDatabaseHardwareList(query, evoContext);
        if (hardwareList.getHardwareList() != null) {

            for (Hardware currentHardware : hardwareList.getHardwareList()) {

                // Set parameters for hardware scan
                HardwareScanJob hardwareScanJob = new HardwareScanJob();
                jobList.add(hardwareScanJob);
                hardwareScanJob.setDeviceId(currentHardware.getId());
                hardwareScanJob.setHardwareSnapshot(currentHardware);
            }
        }

        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.HARDWARE_SCAN.name());
        // These jobs go to the job batch service, not to the immediate service that IP scan
        // batches use.
        jobBatch = this.jobBatchService.createJobBatch(jobBatch);
        return jobBatch;
    }

    /**
     * Returns a list of devices in the database that contain hardware information.
     * These device fields are converted to Hardware format.
     */
    public HardwareList getDatabaseHardwareList(Query query, EvoContext evoContext) {

        HardwareList hardwareList = new HardwareList();

        // Initialize query if not specified
        if (query == null) {

            // A null query selects all devices that have hardware information.
            query = new Query();
        }

        // Add a filter to get just the devices with hardware information
        Query.QueryEQFilter hardwareFilter = new Query.QueryEQFilter("hardwareFound", true);
        // The filter is added to the caller's Query object itself, so it stays on that object
        // after this method returns.
        query.addFilter(hardwareFilter, Query.QueryGroupFilter.QueryGroupJunction.AND);

        // Execute the query
        QueryResult queryResult = this.deviceService.getDevices(query, evoContext);
        if ((queryResult != null) && (queryResult.getResults() != null)) {

            List<Hardware> list = new ArrayList<Hardware>();

            for (Device device : (List<Device>) queryResult.getResults()) {

                // Convert and add the device to the hardware list
                Hardware hardware = this.deviceService.convertToHardware(device);
                list.add(hardware);
            }

            // Set the hardware list and total count
            hardwareList.setHardwareList(list);
            // The total count comes from the query result, not from the size of the converted
            // list.
            hardwareList.setTotalCount(queryResult.getTotalCount());
        }

        return hardwareList;
    }

    /**
     * Tests the connection to the hardware but does not update the database with any new device/hardware information.
     */
    public HardwareConnectionResults getHardwareConnectionResults(IpScanHardwareParams params, String macAddress) {

        // Make a hardware object using the IP scan parameters
        Hardware hardware = makeHardwareFromIpScanParams(params, params.getTargetIps());
        hardware.getNetworkConfig().setMacAddress(macAddress);

        // Create the HTTP DAO and call method to run the tests
        HardwareHttpDao httpDao = new HardwareHttpDao(hardware);
        return httpDao.testConnection();
    }

    /**
     * Converts the list of database devices to CSV format.
     */
    public String getHardwareListAsCsv(Query query, EvoContext evoContext) throws IOException {

        // Get list of database hardware
        HardwareList hardwareList = getDatabaseHardwareList(query, evoContext);
        
        // Call parser to convert to CSV
        return this.hardwareCsvParser.convertToCsv(hardwareList);
    }

    /**
     * Updates the connection info for the specified device id.
     */
    public void updateDeviceConnectionInfo(String deviceId, HardwareHttpDao httpDao, EvoContext evoContext) {

        // Load connection info to hardware object
        Hardware hardwareToSave = new Hardware();
        // The template holds only connection info and UPDATE mode is used, so no other stored
        // field is sent from here.
        hardwareToSave.setConnectionInfo(httpDao.getConnectionInfo());

        // Update the database
        updateDevice(deviceId, hardwareToSave, DeviceService.BatchUpdateListMode.UPDATE, httpDao, evoContext);
    }

    /**
     * Update the existing device with the specified device id using the specified template.
     * The specified mode determines whether to add, update, or replace list items.
     */
    public void updateDevice(String deviceId, Device template, DeviceService.BatchUpdateListMode mode, HardwareHttpDao httpDao, EvoContext evoContext) {

        // Load the database device into existingDevice
        Device existingDevice = this.deviceService.getDeviceById(deviceId, evoContext);
        if (existingDevice == null) {

            // Unlike getIpScanHardwareAndUpdateDevice, a missing device is an error here.
            throw new HardwareException(String.format("Device not found with id (%s)", deviceId));
        }

        // Apply changes to the existing device using the template
        this.deviceService.applyTemplateChangesToDevice(existingDevice, template, mode);

        // Save the new device template to the database
        this.deviceService.updateDevice(existingDevice, DeviceService.PermissionGroup.HARDWARE_USER, evoContext);
    }

    /**
     * Updates all of the devices matching the query using the specified update hardware and update list mode.
     */
    public JobBatchDto updateHardwareListFromTemplate(Hardware hardware, DeviceService.BatchUpdateListMode updateListMode, String protocol,
                                                   List<String> broadcastIps, boolean useIPv6, Integer duration, int ipIncrement,
                                                   Integer startingIndexNumber, Query query, EvoContext evoContext) {

        JobBatchDto jobBatch = null;

        // GDP and IP-SCAN always use ADD and ignore updateListMode. The protocol match ignores
        // case, and null is checked before the other branches need it.
        if (hardware == null) {
            
            throw new InvalidParameterException("Hardware cannot be null");
        } else if (DISCOVERY_PROTOCOL_GDP.equalsIgnoreCase(protocol)) {
            
            // Create a hardware template for each device to add
            jobBatch = initHardwareFromGdpScan(hardware, DeviceService.BatchUpdateListMode.ADD, broadcastIps, useIPv6, duration, ipIncrement, 
                                               evoContext);
        } else if (DISCOVERY_PROTOCOL_IPSCAN.equalsIgnoreCase(protocol)) {
                
            jobBatch = initHardwareFromIpScan(hardware, DeviceService.BatchUpdateListMode.ADD, evoContext);
        } else if ((protocol == null) || (protocol.isEmpty())) {
        
            // With no protocol, a FIRMWARE_UPDATE status plus a non-null firmware version selects
            // a firmware batch. On that path the firmware version field holds the firmware's
            // numeric id, not a version string.
            if (HardwareStatus.FIRMWARE_UPDATE.equals(HardwareStatus.lookup(hardware.getHardwareStatus())) && hardware.getFirmwareVersion() != null) {
            
                jobBatch = updateHardwareFirmwareMatchingQuery(hardware, query, evoContext);
            } else {
            
                // Every other case, including a blank or unknown status, becomes a template
                // update; updateHardwareMatchingQuery rejects a non-blank status that
                // HardwareStatus.lookup cannot resolve.
                jobBatch = updateHardwareMatchingQuery(hardware, updateListMode, startingIndexNumber, query, evoContext);
            }
        } else {
            
            // Invalid discovery protocol specified
            throw new InvalidParameterException("Invalid protocol: " + protocol);
        }
        
        return jobBatch;
    }

    /**
     * Updates all of the devices matching the query using the specified CSV string input.
     */
    public JobBatchDto updateHardwareListFromCsv(String csvString, EvoContext evoContext) throws IOException {

        // Create device updater asynchronous job
        JobBatchDto jobBatch = new JobBatchDto();

        // Call parser to convert from CSV and return list of hardware, errors, and row numbers
        List<HardwareCsvImport> hardwareCsvImportList = this.hardwareCsvParser.convertFromCsv(csvString);

        // Iterate through the list of devices and add each device to the hardware update job set
        List jobList = new ArrayList<>();

        // A null parse result still creates a batch, one with no jobs.
        if (hardwareCsvImportList != null) {

            // Load the list of existing devices so we can match them up to the imported devices by mac address
            Map<String, Hardware> macAddressHardwareMap = new HashMap<String, Hardware>();

            // The stored hardware is loaded once for all rows. It is keyed by uppercased MAC,
            // which matches the uppercased MAC used by getHardwareUpdateJobFromCsvImport, and
            // every stored hardware must have a network config with a MAC. A later device with the
            // same MAC replaces an earlier one in the map.
            HardwareList hardwareList = getDatabaseHardwareList(null, evoContext);
            if ((hardwareList != null) && (hardwareList.getHardwareList() != null)) {

                for (Hardware existingHardware : hardwareList.getHardwareList()) {

                    macAddressHardwareMap.put(existingHardware.getNetworkConfig().getMacAddress().toUpperCase(), existingHardware);
                }
            }

            for (HardwareCsvImport hardwareCsvImport : hardwareCsvImportList) {

                Hardware hardwareFromCsv = hardwareCsvImport.getHardware();

                HardwareUpdateJob hardwareUpdateJob;
                try {

                    // The first bad row aborts the whole import: no batch is created, and the
                    // error names that row's number.
                    hardwareUpdateJob = getHardwareUpdateJobFromCsvImport(hardwareFromCsv, macAddressHardwareMap);
                } catch (InvalidParameterException ipe) {

                    EvoLogger.warning("Error parsing Hardware from CSV row " + hardwareCsvImport.getRowNumber() + ": " + hardwareCsvImport.getRawImport(), ipe);
                    throw new InvalidParameterException("Error parsing row " + hardwareCsvImport.getRowNumber() + ": " + ipe.getMessage(), ipe);
                }

                jobList.add(hardwareUpdateJob);
            }
        }

        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.HARDWARE_UPDATE.name());

        return this.jobBatchService.createJobBatch(jobBatch);
    }

    /**
     * Returns a hardware update job for the specified imported CSV hardware object.
     */
    private HardwareUpdateJob getHardwareUpdateJobFromCsvImport(Hardware importedHardware, Map<String, Hardware> macAddressHardwareMap) {

        // A row must give a MAC, an IP or both. A row with only an IP is an add; a row with only a
        // MAC must match a stored device; a row with both is matched by MAC when possible.
        String macAddress = null;
        String ipAddress = null;
        Device.DeviceNetworkConfig networkConfig = importedHardware.getNetworkConfig();

        // Validate mac address and ip address if specified
        if (networkConfig != null) {

            if ((networkConfig.getMacAddress() != null) && (!networkConfig.getMacAddress().trim().isEmpty())) {

                // The MAC is uppercased before validation so that imported and stored MACs compare
                // equal regardless of case.
                macAddress = networkConfig.getMacAddress().toUpperCase();
                if (!NetworkUtils.macAddressIsValid(macAddress)) {

                    throw new InvalidParameterException("Invalid MAC address format.");
                }
            }

            if ((networkConfig.getIpAddress() != null) && (!networkConfig.getIpAddress().trim().isEmpty())) {

                ipAddress = networkConfig.getIpAddress();

                if (!NetworkUtils.ipAddressIsValid(ipAddress)) {

                    throw new InvalidParameterException("Invalid IP address format.");
                }
            }
        }

        // Either mac address or IP address must be specified
        if ((macAddress == null) && (ipAddress == null)) {

            throw new InvalidParameterException(
                "IP address is required for adding hardware.  "
                + "Mac address is required for updating hardware."
            );
        }

        // Get the mac addresses of the existing devices
        if ((macAddress != null) && (ipAddress == null)) {

            // This lookup is needed only for a MAC-only row: without an IP it cannot add a device,
            // so its MAC must already be stored.
            List<String> macAddresses = this.deviceService.getMacAddresses();
            if (!macAddresses.contains(macAddress)) {

                throw new InvalidParameterException("IP address required to add hardware.");
            }
        }

        // Create a update job for the device
        HardwareUpdateJob runUpdateJob = new HardwareUpdateJob();
        runUpdateJob.setHardwareTemplate(importedHardware);
        runUpdateJob.setBatchUpdateListMode(DeviceService.BatchUpdateListMode.REPLACE.name());

        // Set the device id for the update job
        if (macAddress != null) {

            // A row whose MAC is unknown but that has an IP passes validation and gets no device
            // id or snapshot.
            Hardware existingHardware = macAddressHardwareMap.get(macAddress);
            if (existingHardware != null) {

                runUpdateJob.setDeviceId(existingHardware.getId());
                runUpdateJob.setHardwareSnapshot(existingHardware);
            }
        }

        return runUpdateJob;
    }

    /**
     * Returns a GDP hardware params object with default parameters.
     */
    public static GdpHardwareParams makeGdpHardwareDefaultParams(boolean useIPv6) {

        GdpHardwareParams params = new GdpHardwareParams();

        // Broadcast Protocol
        params.setBroadcastProtocol(Gdp.BroadcastProtocol.IPV4.getDisplayName());

        // MAC Address
        List<String> macAddresses = new ArrayList<String>();
        macAddresses.add("FF:FF:FF:FF:FF:FF");
        params.setMacAddresses(macAddresses);
        
        // IP Addresses
        List<String> ipAddresses = new ArrayList<String>();
        if (useIPv6) {
            
            params.setUseIPv6(true);
            ipAddresses.add("ff02::1");            
        } else {
            
            params.setUseIPv6(false);
            ipAddresses.add("192.168.123.255");
        }
        params.setIpAddresses(ipAddresses);

        // Duration
        params.setDuration(DISCOVERY_DEFAULT_DURATION);

        // Sequence Identifier
        params.setSeqIdentifier(new SecureRandom().nextInt());

        return params;
    }

    /**
     * Returns an IP scan hardware params object with default parameters.
     */
    public static IpScanHardwareParams makeIpScanHardwareDefaultParams() {

        // These are the standard ports (80 for HTTP, 443 for HTTPS, 161 for SNMP), and "public" is
        // the usual SNMP read community. setDefaultHttpSnmpConnectionSettingsIfMissing fills
        // missing values from these defaults.
        IpScanHardwareParams params = new IpScanHardwareParams();

        // HTTP
        params.setHttpPort(80);
        params.setHttpsPort(443);
        params.setHttpProtocolToUse(DeviceService.DEFAULT_HTTP_PROTOCOL_TO_USE.name());
        
        // SNMP
        params.setSnmpPort(161);
        params.setSnmpVersion(DeviceService.DEFAULT_SNMP_VERSION.name());
        params.setTransport(DeviceService.DEFAULT_SNMP_TRANSPORT.name());
        params.setTimeout(15000L);
        params.setReadCommunity("public");

        return params;
    }

    /**
     * Returns a hardware object for the specified target ip address.
     */
    private static Hardware makeHardwareFromIpScanParams(IpScanHardwareParams params, String targetIps) {

        // targetIps holds a single address when called from createIpScanJobBatch, but the raw
        // field when called from getHardwareConnectionResults; it is stored as given in both
        // cases.
        Hardware hardware = new Hardware();

        // Network configuration
        // Only needed IP address at this point
        DeviceNetworkConfig networkConfig = new DeviceNetworkConfig();
        hardware.setNetworkConfig(networkConfig);
        networkConfig.setIpAddress(targetIps);

        // SNMP configuration
        DeviceSnmpConfig snmpConfig = new DeviceSnmpConfig();
        hardware.setSnmpConfig(snmpConfig);
        snmpConfig.setPort(params.getSnmpPort());
        snmpConfig.setSnmpVersion(params.getSnmpVersion());
        snmpConfig.setTransport(params.getTransport());
        snmpConfig.setTimeout(params.getTimeout());
        snmpConfig.setReadCommunity(params.getReadCommunity());
        // The write community is always null here; it is never taken from the params.
        snmpConfig.setWriteCommunity(null);

        // SNMP V3
        DeviceSnmpV3Config deviceSnmpV3Config = new DeviceSnmpV3Config();
        snmpConfig.setSnmpV3ReadUser(deviceSnmpV3Config);
        deviceSnmpV3Config.setUserName(params.getSnmpUserName());
        deviceSnmpV3Config.setAuthProtocol(params.getAuthProtocol());
        deviceSnmpV3Config.setAuthPassword(params.getAuthPassword());
        deviceSnmpV3Config.setPrivacyProtocol(params.getPrivacyProtocol());
        deviceSnmpV3Config.setPrivacyPassword(params.getPrivacyPassword());
        
        // HTTP configuration
        DeviceHttpConfig httpConfig = new DeviceHttpConfig();
        hardware.setHttpConfig(httpConfig);
        httpConfig.setHttpPort(params.getHttpPort());
        httpConfig.setHttpsPort(params.getHttpsPort());
        httpConfig.setProtocolToUse(params.getHttpProtocolToUse());

        // HTTP User
        DeviceHttpUser httpUser = new DeviceHttpUser();
        httpUser.setUserName(params.getUserName());
        httpUser.setPassword(params.getPassword());
        // The supplied credentials become the single primary admin with a password set.
        // validatePrimaryAdminExists looks for exactly this flag.
        httpUser.setIsPrimaryAdmin(true);
        httpUser.setIsPasswordSet(true);
        httpUser.setIsDeletable(false);
        httpUser.setIsEnabled(true);
        httpConfig.setHttpUsers(new ArrayList<DeviceHttpUser>());
        httpConfig.getHttpUsers().add(httpUser);

        return hardware;
    }
    
    /**
     * Returns hardware discovery data using HTTP REST API calls.
     */
    public Hardware getIpScanHardwareDiscovery(Hardware hardware, HardwareHttpDao httpDao) {
        
        return getIpScanHardware(hardware, httpDao, true);
    }
    
    /**
     * Returns hardware data for hardware with admin credentials using HTTP REST API calls.
     * NOTE: Requires the hardware model as this is the first step in determining how to get the data.
     */
    public Hardware getIpScanHardwareWithAdmin(Hardware hardware, HardwareHttpDao httpDao) {
        
        return getIpScanHardware(hardware, httpDao, false);
    }

    /**
     * Returns hardware data for the specified hardware model using HTTP REST API calls.
     * If discovery is specified, all of the needed data is returned for determining the hardware model.
     */
    private Hardware getIpScanHardware(Hardware hardwareInfo, HardwareHttpDao httpDao, boolean discovery) {
        
        ApiGetResponse apiGetResponse = null;
        Hardware apiGetHardware;
        try {
            
            // Create the HTTP DAO if needed
            if (httpDao == null) {
                
                httpDao = new HardwareHttpDao(hardwareInfo);
            }

            // Discovery reads everything needed to learn the model, so no model check is made
            // first. The admin path requires a known Geist model before any request is sent.
            if (discovery) {
                
                // Get all data needed to determine the hardware model
                apiGetResponse = httpDao.getHardwareValuesDiscovery();
            } else {
            
                // Model is filtered
                if (!isValidGeistHardwareModel(hardwareInfo)) {
                    
                    // This is thrown inside the try, so the caller receives it wrapped in the
                    // generic "Scan failed" exception below, with this exception as the cause.
                    throw new HardwareException("Unsupported hardware model: " + hardwareInfo.getModel());
                }
                
                // Get all hardware values for the known model
                apiGetResponse = httpDao.getAllHardwareValuesKnownModel();    
            }

            // Convert the response to Hardware format
            apiGetHardware = convertApiGetResponseToHardware(apiGetResponse, httpDao.getConnectionInfo(), hardwareInfo.getNetworkConfig().getIpAddress());
            
            // Check to see if model was set
            if ((apiGetHardware.getModel() == null) || (apiGetHardware.getModel().trim().isEmpty())) {
                
                // Clear the model before updating it on the hardware
                apiGetResponse.getData().getSys().setModel(null);
                
                // Call update model
                httpDao.updateModel(apiGetResponse);
                
                // Run convert again to get model
                apiGetHardware = convertApiGetResponseToHardware(apiGetResponse, httpDao.getConnectionInfo(), hardwareInfo.getNetworkConfig().getIpAddress());
            }

            // Check to see if model is still null
            if ((apiGetHardware.getModel() == null) || (apiGetHardware.getModel().trim().isEmpty())) {
                
                // still not set, use model passed in
                EvoLogger.warning(String.format("IP scan hardware model was null or empty for IP (%s).  Using existing model: %s",
                                                hardwareInfo.getNetworkConfig().getIpAddress(), hardwareInfo.getModel()));
                // This is the last resort: the caller's model is used even if it is blank. The
                // check after the try still rejects it if it is not a known Geist model.
                apiGetHardware.setModel(hardwareInfo.getModel());
            }
        
        } catch (Exception e) {
            
            // Generic failure message
            String exceptionText = String.format("Scan failed for IP address (%s)", hardwareInfo.getNetworkConfig().getIpAddress());
            // Every failure in the block, including the unsupported-model exception and conversion
            // errors, reaches the caller with this single message; the original is kept as the
            // cause.
            throw new HardwareException(exceptionText, e);
        }
        
        // Model is filtered
        if (!isValidGeistHardwareModel(apiGetHardware)) {
            
            // This check is outside the try, so this message reaches the caller unwrapped. It also
            // catches a blank or unknown model that was copied from hardwareInfo above.
            throw new HardwareException(String.format("Unsupported hardware model found: %s", apiGetHardware.getModel()));
        }

        return apiGetHardware;
    }
    
    /**
     * Throws a Hardware Exception if the MAC address read from the hardware via HTTP does not match
     * the MAC address stored for the device in the database.
     */
    public void validateHardwareMacMatchesDatabase(String templateDeviceId, HardwareHttpDao httpDao, EvoContext evoContext) {

        String macAddress = null;
        
        // The finally block saves connection info whether or not the read succeeds. It goes
        // through updateDevice, which throws for an id with no stored device, and that exception
        // replaces any thrown from the catch.
        try {
        
            // Get the current MAC address for the device via HTTP
            macAddress = httpDao.getMacAddress();
            
        } catch (Exception e) {
            //Get the top-level exception message for the HW exception (if it's a SNMP error)
            String exceptionText = getExceptionMessage(httpDao, false, e);

            // The message comes from the connection info the DAO recorded, with isGet false, so a
            // connection failure is reported as an establishing error.
            throw new HardwareException(exceptionText, e);
        
        } finally {
            
            // Update connection info last
            updateDeviceConnectionInfo(templateDeviceId, httpDao, evoContext);
        }
        
        // Validate MAC address
        if ((templateDeviceId != null) && (macAddress != null) && (!macAddress.trim().isEmpty())) {

            // Load the existing device
            Device existingDevice = this.deviceService.getDeviceById(templateDeviceId, evoContext);
            if (existingDevice == null) {

                throw new HardwareException(String.format("Device not found with id (%s)", templateDeviceId));
            }
            
            if (existingDevice.getNetworkConfig() != null) {
                
                String existingMacAddress = existingDevice.getNetworkConfig().getMacAddress();
                if ((existingMacAddress != null) && (!existingMacAddress.trim().isEmpty())) {
                    
                    // The comparison ignores case. A blank stored MAC, a blank MAC read from the
                    // hardware or an id of 0 or less skips the check silently.
                    if (!existingMacAddress.equalsIgnoreCase(macAddress)) {
                    
                        throw new HardwareException("Mac address stored in the database does not match the hardware for this IP address.");
                    }
                }
            }
        }
            
    }
    
    /**
     * Throws an exception if any of the required HTTP network connection settings are missing.
     */
    public void validateAllHttpNetworkConnectionSettingsExist(Hardware hardware, boolean validateGw) {
        
        if (hardware == null) {
            
            throw new InvalidParameterException("Hardware was not set.");
        }
        
        // A null DHCP flag is treated as off here, so an IP address becomes required.
        // initHardwareFromGdpScan treats a null DHCP flag as on.
        DeviceNetworkConfig networkConfig = hardware.getNetworkConfig();
        
        if (networkConfig == null) {
            
            throw new InvalidParameterException("Network config was not set.");
        } else {
            
            // If DHCP is on, no requirements for IP settings on the hardware
            if ((networkConfig.getDhcpOn() == null) || (!networkConfig.getDhcpOn())) {

                // If DHCP is off, IP address required
                if ((networkConfig.getIpAddress() == null) || (networkConfig.getIpAddress().trim().isEmpty())) {
                    
                    throw new InvalidParameterException("IP address was not set.");
                // If validating the gateway, gateway and prefix required
                } else if(validateGw) {
                    
                    if ((networkConfig.getIpGateway() == null) || (networkConfig.getIpGateway().trim().isEmpty())) {

                        throw new InvalidParameterException("IP gateway was not set.");
                    }
                    if (networkConfig.getNetworkPrefix() == null) {

                        throw new InvalidParameterException("Network prefix was not set.");
                    }
                }
            }
        }
        
        // A null httpEnabled counts as enabled. Only an explicit false combined with the HTTP-only
        // protocol is rejected; with HTTPS in use, a disabled HTTP is accepted.
        DeviceHttpConfig httpConfig = hardware.getHttpConfig();
        
        // Cannot manage HTTP settings on the hardware if any of these are null or empty
        if (httpConfig == null) {
            
            throw new InvalidParameterException("HTTP config was not set.");
        } else if ((httpConfig.getProtocolToUse() == null) || (httpConfig.getProtocolToUse().trim().isEmpty())) {
            
            throw new InvalidParameterException("HTTP protocol to use was not set.");
        } else if ((httpConfig.getHttpEnabled() != null) && (!httpConfig.getHttpEnabled())
                && (HttpProtocolToUse.HTTP == HttpProtocolToUse.lookup(httpConfig.getProtocolToUse()))) {
            
            // If using just HTTP only protocol, if HTTP is not enabled then HTTP settings are not available to manage
            throw new InvalidParameterException("HTTP is disabled but the protocol to use is HTTP only.");
        } else if ((httpConfig.getHttpPort() == null) || (httpConfig.getHttpPort() <= 0)) {
            
            // Both ports must be positive even when only one protocol is used.
            throw new InvalidParameterException("HTTP port was not set.");
        } else if ((httpConfig.getHttpsPort() == null) || (httpConfig.getHttpsPort() <= 0)) {
            
            throw new InvalidParameterException("HTTPS port was not set.");
        }
    }
    
    /**
     * Throws an exception if no primary admin with a password exists for the specified hardware.
     */
    public void validatePrimaryAdminExists(Hardware hardware) {
        
        if (hardware == null) {
            
            throw new InvalidParameterException("Hardware was not set.");
        }
        
        DeviceHttpConfig httpConfig = hardware.getHttpConfig();
        
        if (httpConfig == null) {
            
            throw new InvalidParameterException("HTTP config was not set.");
        }
        
        List<DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();
        
        if (httpUsers == null) {
            
            throw new InvalidParameterException("Primary admin account was not set.");
        }
        
        boolean primaryAdminExists = false;
        boolean primaryAdminPasswordExists = false;
        // Only the first user flagged as primary admin is examined, so a later primary admin that
        // has a password does not count. Any non-null password passes.
        for (DeviceHttpUser httpUser : httpUsers) {
            
            if (httpUser.getIsPrimaryAdmin() != null && httpUser.getIsPrimaryAdmin()) {
                
                primaryAdminExists = true;
                
                if (httpUser.getPassword() != null) {
                    
                    primaryAdminPasswordExists = true;
                }
                
                // Stop at the first primary admin
                break;
            }
        }
        
        if (!primaryAdminExists) {
            
            throw new InvalidParameterException("Primary admin account was not set.");
        } else if (!primaryAdminPasswordExists) {
            
            throw new InvalidParameterException("Primary admin account password was not set.");
        }
    }
    
    /**
     * Returns false if REST API is not supported on the specified model.
     */
    public static boolean hardwareSupportsRest(DeviceModel deviceModel) {
        // A null model is assumed to support REST. The excluded models are the same set that
        // isValidIpScanModelAndFirmwareVersion holds to a minimum firmware of "3.15.2".
        boolean supports = true;

        if (deviceModel != null) {
            switch (deviceModel) {
                
                // Hardware does not supports REST API
                case GEIST_R_SERIES_V3:
                case GEIST_WATCHDOG_1000:
                case GEIST_WATCHDOG_1200:
                case GEIST_WATCHDOG_1250:
                case GEIST_WATCHDOG_1400:
                    supports = false;
                    break;

                // All other hardware supports REST API
                default:
                    supports = true;
            }
        }

        return supports;
    }
    
    /**
     * Removes hardware from the hardware list that are already in the database.
     */
    private List<Hardware> removeDatabaseHardwareFromList(List<Hardware> hardwareList) {

        // List of MAC addresses in all existing devices
        List<String> macAddresses = this.deviceService.getMacAddresses();

        List<Hardware> filteredHardwareList;
        // Null input comes back as null, and when no MACs are stored there is nothing to remove.
        if ((hardwareList == null) || (macAddresses == null) || (macAddresses.isEmpty())) {

            // Nothing to filter
            filteredHardwareList = hardwareList;
        } else {

            // Find any entries in the hardware list that are already in the database devices table and remove them
            filteredHardwareList = new ArrayList<Hardware>();

            for (Hardware hardware : hardwareList) {

                String macAddress = hardware.getNetworkConfig().getMacAddress();
                // The hardware MAC is uppercased before the lookup, and hardware with no MAC is
                // always kept.
                if ((macAddress == null) || (!macAddresses.contains(macAddress.toUpperCase()))) {

                    filteredHardwareList.add(hardware);
                }
            }
        }

        return filteredHardwareList;
    }

    /**
     * Creates a job batch with a list of jobs to configure all of the specified devices on the network (GDP).
     * Each of the devices in the list will be configured with the same IP values that are specified in the template.
     * All values specified in each hardware objects are applied.
     */
    private JobBatchDto initHardwareFromGdpScan(Hardware hardwareTemplate, DeviceService.BatchUpdateListMode updateMode, List<String> broadcastIps,
                                             boolean useIPv6, Integer duration, int ipAddressIncrement, EvoContext evoContext) {

        // Job batch object
        JobBatchDto jobBatch = new JobBatchDto();

        // Check whether an admin user was specified
        boolean adminExists = false;

        // Check for hardware variables
        DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();
        // The template's MAC field holds a comma-separated list of MACs, and one job is created
        // per MAC.
        if ((networkConfig == null) || (networkConfig.getMacAddress() == null) || (networkConfig.getMacAddress().trim().isEmpty())) {

            // No mac addresses to configure
            throw new InvalidParameterException("No MAC addresses to configure.");
        } else if ((hardwareTemplate.getHttpConfig() != null) && (hardwareTemplate.getHttpConfig().getHttpUsers() != null) && (!hardwareTemplate.getHttpConfig().getHttpUsers().isEmpty())) {

            // At least one user was specified
            adminExists = true;
        }

        if (useIPv6 && !adminExists) {

            // IPv6 should never be attempted without an admin user specified
            throw new InvalidParameterException("No Admin user found to configure.");
        }

        // If DHCP is on, no further validation needed
        boolean dhcpOn = true;
        // Only an explicit false turns on static addressing; a null DHCP flag counts as DHCP here.
        // validateAllHttpNetworkConnectionSettingsExist treats null the other way.
        if ((networkConfig.getDhcpOn() != null) && (!networkConfig.getDhcpOn())) {

            // Validate IP address configuration
            dhcpOn = false;

            if ((networkConfig.getIpAddress() == null) || (networkConfig.getIpAddress().trim().isEmpty())) {

                // No IP address to configure
                throw new InvalidParameterException("No starting IP address found to configure.");
            } else if (!NetworkUtils.ipAddressIsValid(networkConfig.getIpAddress())) {

                // Invalid starting IP address
                throw new InvalidParameterException(String.format("Invalid IP address: %s", networkConfig.getIpAddress()));
            } else if (ipAddressIncrement < 1) {

                // Invalid IP address increment
                throw new InvalidParameterException(String.format("Invalid IP address increment (%d).  Must be greater than zero.", ipAddressIncrement));
            } else if ((networkConfig.getIpGateway() == null) || (networkConfig.getIpGateway().trim().isEmpty())) {

                throw new InvalidParameterException("No IP gateway found to configure.");
            } else if (networkConfig.getNetworkPrefix() == null) {

                throw new InvalidParameterException("No network prefix found to configure.");
            }
        }

        // Validate the list of MAC addresses (should not already exist)
        List<String> macAddressList = macAddressesToList(networkConfig.getMacAddress());

        // Load a list of all existing devices from the database
        List<String> existingMacAddresses = this.deviceService.getMacAddresses();
        if ((existingMacAddresses != null) && (!existingMacAddresses.isEmpty())) {

            for (String macAddress : macAddressList) {

                // MACs are compared in uppercase. Any MAC already stored rejects the whole request
                // before any job is created.
                if (existingMacAddresses.contains(macAddress.toUpperCase())) {

                    throw new InvalidParameterException("A device with the MAC address '" + macAddress + "' already exists.");
                }
            }
        }

        // Get the list of available IP addresses based on the specified parameters
        // If DHCP is on, no further validation needed
        IP4Address nextStaticAddress = null;
        if (!dhcpOn) {

            // Static addressing needs a valid start IP, gateway and prefix; the constructor throws
            // if the start IP is outside the gateway's network.
            nextStaticAddress = new IP4Address(networkConfig.getIpAddress(), networkConfig.getNetworkPrefix(), networkConfig.getIpGateway());
            if (!nextStaticAddress.isHostAddress()) {

                // Starting IP is not a valid host IP address for the specified network prefix and gateway
                // Search forward for an increment match or until a valid address is found in the network range
                nextStaticAddress = nextStaticAddress.nextHostIP(ipAddressIncrement);
                if (nextStaticAddress == null) {

                    // Throw exception
                    throw new InvalidParameterException(
                        String.format("Starting IP address (%s) is not a host IP address " 
                                      + "and no other host IP addresses are available for the specified network prefix (%d), gateway IP address (%s), "
                                      + "and IP increment value (%d).",
                                      networkConfig.getIpAddress(), networkConfig.getNetworkPrefix(), networkConfig.getIpGateway(), ipAddressIncrement)
                                      
                    );
                }
            }
        }

        // Create the update job list
        // Create a hardware template for each device to add
        // Try to use default GDP scan values when not specified
        GdpHardwareParams gdpHardwareDefaultParams = makeGdpHardwareDefaultParams(useIPv6);

        // Defaults apply only when no broadcast IPs are given. Caller-supplied broadcast IPs are
        // not validated here.
        if ((broadcastIps == null) || (broadcastIps.isEmpty())) {

            broadcastIps = gdpHardwareDefaultParams.getIpAddresses();

            // Validate the default IP addresses
            for (String ipAddress : gdpHardwareDefaultParams.getIpAddresses()) {

                if (!NetworkUtils.ipAddressIsValid(ipAddress)) {

                    throw new InvalidParameterException(String.format("Invalid IP address: %s", ipAddress));
                }
            }
        }

        // A zero or negative duration also falls back to the default of 10000.
        if ((duration == null) || (duration <= 0)) {

            duration = gdpHardwareDefaultParams.getDuration();
        }

        // Set http config ports to GDP values
        DeviceHttpConfig httpConfig = hardwareTemplate.getHttpConfig();
        if (httpConfig != null) {

            // Use default values even if not previously used
            httpConfig.setHttpPort(80);
            // Any ports or protocol in the template are overwritten: GDP configuration always uses
            // ports 80 and 443 and the default protocol.
            httpConfig.setHttpsPort(443);
            httpConfig.setProtocolToUse(DeviceService.DEFAULT_HTTP_PROTOCOL_TO_USE.name());
        }

        // Create the list of GDP update jobs
        List jobList = new ArrayList<>();
        for (String macAddress : macAddressList) {

            // Create a hardware update job for the device
            HardwareUpdateJob runUpdateJob = new HardwareUpdateJob();
            jobList.add(runUpdateJob);
            runUpdateJob.setProtocol(DISCOVERY_PROTOCOL_GDP);
            runUpdateJob.setBroadcastIps(broadcastIps);
            runUpdateJob.setUseIPv6(useIPv6);
            runUpdateJob.setDuration(duration);
            runUpdateJob.setBatchUpdateListMode(updateMode != null ? updateMode.name() : null);

            // Hardware template for the job
            Hardware hardwareJobTemplate = new Hardware();
            runUpdateJob.setHardwareTemplate(hardwareJobTemplate);
            
            // Set values for each device configuration
            hardwareJobTemplate.setNetworkConfig(new DeviceNetworkConfig());
            hardwareJobTemplate.getNetworkConfig().setMacAddress(macAddress);
            hardwareJobTemplate.setHttpConfig(hardwareTemplate.getHttpConfig());

            if (adminExists) {

                // Update the first user so that it is the admin and non-deletable
                DeviceHttpUser httpUser = hardwareJobTemplate.getHttpConfig().getHttpUsers().get(0);
                // adminExists guarantees a non-empty user list here, and its first entry becomes
                // the primary admin.
                httpUser.setIsPrimaryAdmin(true);
                httpUser.setIsDeletable(false);
            }

            if (dhcpOn) {

                // All other IP aspects of this device can remain as-is
                hardwareJobTemplate.getNetworkConfig().setDhcpOn(networkConfig.getDhcpOn());
            } else {

                // Each of the devices need to have a different starting address
                // Validate that there are enough consecutive host IP addresses available in the network range (considering the number of devices)

                // Gateway
                hardwareJobTemplate.getNetworkConfig().setIpGateway(networkConfig.getIpGateway());

                // Prefix
                hardwareJobTemplate.getNetworkConfig().setNetworkPrefix(networkConfig.getNetworkPrefix());

                // Static IP Addresses
                if (nextStaticAddress == null) {
                    
                    // Throw exception
                    throw new InvalidParameterException(
                        String.format("Not enough host IP addresses available " 
                                      + "for the specified number of mac addresses (%d), network prefix (%d), gateway IP address (%s), "
                                      + "and IP increment value (%d).",
                                      macAddressList.size(), networkConfig.getNetworkPrefix(), networkConfig.getIpGateway(), ipAddressIncrement)
                    );
                }
                hardwareJobTemplate.getNetworkConfig().setIpAddress(nextStaticAddress.getIP());

                // Determine next static IP address for the next device to be configured
                nextStaticAddress = nextStaticAddress.nextHostIP(ipAddressIncrement);
            }
        }

        // Create the job batch and return
        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.HARDWARE_UPDATE.name());

        return this.jobBatchService.createJobBatch(jobBatch);
    }

    /**
     * Creates a job batch with a list of jobs to configure all of the specified devices on the network (IP Scan).
     * Each of the devices in the list will be configured with the same IP values that are specified in the template.
     * All values specified in each hardware objects are applied.
     */
    private JobBatchDto initHardwareFromIpScan(Hardware hardwareTemplate, DeviceService.BatchUpdateListMode updateMode, EvoContext evoContext) {

        // Job batch object
        JobBatchDto jobBatch = new JobBatchDto();

        // Load the list of IP Addresses to be updated (expand any ranges in the list of IP addresses specified)
        if ((hardwareTemplate.getNetworkConfig() == null) || (hardwareTemplate.getNetworkConfig().getIpAddress() == null) || (hardwareTemplate.getNetworkConfig().getIpAddress().isEmpty())) {

            // Nothing to configure
            throw new InvalidParameterException("No IP Addresses to configure.");
        } else if ((hardwareTemplate.getHttpConfig() == null) || (hardwareTemplate.getHttpConfig().getHttpUsers() == null) || (hardwareTemplate.getHttpConfig().getHttpUsers().isEmpty())) {

            // No admin user
            throw new InvalidParameterException("No Admin user found to configure.");
        }

        List<String> ipAddressList = ipAddressesToUniqueSortedList(hardwareTemplate.getNetworkConfig().getIpAddress());

        // Create the list of IP Scan update jobs
        List jobList = new ArrayList<>();
        for (String ipAddress : ipAddressList) {

            // Create a hardware update job for the device
            HardwareUpdateJob runUpdateJob = new HardwareUpdateJob();
            jobList.add(runUpdateJob);
            runUpdateJob.setProtocol(DISCOVERY_PROTOCOL_IPSCAN);
            runUpdateJob.setBatchUpdateListMode(updateMode != null ? updateMode.name() : null);

            // Hardware template for the job
            Hardware hardwareJobTemplate = new Hardware();
            
            // Copy the template values to the HW job template
            this.deviceService.applyTemplateChangesToDevice(hardwareJobTemplate, hardwareTemplate, DeviceService.BatchUpdateListMode.ADD);
            
            // Set values for each device configuration (a single IP per device)
            hardwareJobTemplate.setNetworkConfig(new DeviceNetworkConfig());
            // The copied network config is replaced by one holding only this IP, so the gateway,
            // prefix, DHCP and DNS from the template are not sent.
            hardwareJobTemplate.getNetworkConfig().setIpAddress(ipAddress);

            
            // Update the first user so that it is the admin and non-deletable
            DeviceHttpUser httpUser = hardwareJobTemplate.getHttpConfig().getHttpUsers().get(0);
            // The user list was checked to be non-empty above; its first entry is made the primary
            // admin and non-deletable.
            httpUser.setIsPrimaryAdmin(true);
            httpUser.setIsDeletable(false);

            // Update HW job template
            runUpdateJob.setHardwareTemplate(hardwareJobTemplate);
        }

        // Create the job batch and return
        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.HARDWARE_UPDATE.name());

        return this.jobBatchService.createJobBatch(jobBatch);     
    }

    /**
     * Creates a job batch with a list of jobs to update all of the devices matching the specified query.
     * Each of the devices in the list will be configured using the same template specified.
     */
    private JobBatchDto updateHardwareMatchingQuery(Hardware hardwareTemplate, DeviceService.BatchUpdateListMode updateMode, Integer startingIndexNumber, Query query, EvoContext evoContext) {

        // Job batch object
        JobBatchDto jobBatch = new JobBatchDto();

        // Load the list of devices to be configured 
        if ((hardwareTemplate.getHardwareStatus() != null) && (!hardwareTemplate.getHardwareStatus().trim().isEmpty()) && (HardwareStatus.lookup(hardwareTemplate.getHardwareStatus()) == null)) {
        
            // Status not part of the enum
            throw new InvalidParameterException(String.format("Hardware status (%s) is invalid.", hardwareTemplate.getHardwareStatus()));            
        }
        
        // The status has already been checked before the database is queried, and an empty match
        // is an error.
        HardwareList hardwareList = getDatabaseHardwareList(query, evoContext);
        
        if ((hardwareList == null) || (hardwareList.getHardwareList() == null) || (hardwareList.getHardwareList().isEmpty())) {

            // Nothing to configure
            throw new InvalidParameterException("No hardware found matching query.");
        }
        
        // Default to update when mode is null
        if (updateMode == null) {
            
            // A null mode becomes UPDATE, so the name() call below never sees null.
            updateMode = DeviceService.BatchUpdateListMode.UPDATE;
        }
        
        // Starting index number
        int index = 1;
        boolean setIndexNumber = false;
        String baseLabel = null;
        // Numbered labels need a positive start, more than one matching device and a non-blank
        // label. For example, label "Rack" starting at 5 gives "Rack5", "Rack6" and so on, in the
        // order the query returns devices.
        if ((startingIndexNumber != null) && (startingIndexNumber > 0) && (hardwareList.getHardwareList().size() > 1)) {
            
            index = startingIndexNumber;
            
            // Only apply starting index number if a base label was applied
            if ((hardwareTemplate.getSystemConfig() != null) && (hardwareTemplate.getSystemConfig().getLabel() != null) && (!hardwareTemplate.getSystemConfig().getLabel().trim().isEmpty())) {
             
                baseLabel = hardwareTemplate.getSystemConfig().getLabel();
            }
            
            if (baseLabel != null) {
            
                setIndexNumber = true;
            }
        }        

        // Create the job list
        List jobList = new ArrayList<>();
        for (Hardware existingHardware : hardwareList.getHardwareList()) {

            // Create a hardware update job for the device
            HardwareUpdateJob runUpdateJob = new HardwareUpdateJob();
            jobList.add(runUpdateJob);
            runUpdateJob.setBatchUpdateListMode(updateMode.name());

            // Hardware template for the job
            Hardware hardwareJobTemplate = this.deviceService.convertToHardware(hardwareTemplate);
            
            // Hardware status must be saved locally
            hardwareJobTemplate.setHardwareStatus(hardwareTemplate.getHardwareStatus());
            
            if (setIndexNumber) {
            
                hardwareJobTemplate.getSystemConfig().setLabel(baseLabel + (index++));
            } else {
                
                // Not applying an appended number, so all devices share a single template
                runUpdateJob.setSingleTemplate(true);
            }

            // Need the current hardware to compare against for updates
            runUpdateJob.setDeviceId(existingHardware.getId());
            runUpdateJob.setHardwareSnapshot(existingHardware);
            runUpdateJob.setHardwareTemplate(hardwareJobTemplate);
        }

        // Create the job batch and return
        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.HARDWARE_UPDATE.name());

        return this.jobBatchService.createJobBatch(jobBatch);     
    }
    
    private JobBatchDto updateHardwareFirmwareMatchingQuery(Hardware hardwareTemplate, Query query, EvoContext evoContext) {
        
        // The firmware version field must hold the firmware's id as a decimal long, for example
        // "42"; any other text is rejected.
        if (hardwareTemplate.getFirmwareVersion() == null) {
            
            throw new InvalidParameterException("Firmware Version must contain the ID of the firmware to update to.");
        }
        
        long firmwareId;
        try {
            
            firmwareId = Long.parseLong(hardwareTemplate.getFirmwareVersion());
        } catch (NumberFormatException nfe) {
            
            throw new InvalidParameterException("Firmware Version contains an invalid ID for the firmware to update to.", nfe);
        }
        
        Firmware firmware = this.firmwareService.getFirmware(firmwareId);
        
        if (firmware == null) {
            
            throw new InvalidParameterException("A firmware with the ID '" + firmwareId + "' was not found.");
        }
        
        // Job batch object
        JobBatchDto jobBatch = new JobBatchDto();
        
        // Create the job list
        List jobList = new ArrayList<>();
        
        // When no devices match, the result is a batch with no jobs, whereas
        // updateHardwareMatchingQuery throws in that case.
        HardwareList hardwareList = getDatabaseHardwareList(query, evoContext);
                
        if (hardwareList.getHardwareList() != null) {
            
            for (Hardware hardware : hardwareList.getHardwareList()) {
                
                FirmwareUpdateJob runFirmwareUpdateJob = new FirmwareUpdateJob();
                jobList.add(runFirmwareUpdateJob);

                // The firmware must be intended for the hardware model
                if (!firmware.getModels().contains(hardware.getModel())) {

                    // A single device whose model is not listed for the firmware aborts the whole
                    // request, and no batch is created.
                    throw new InvalidParameterException("The firmware selected is not intended for one or more of the hardware models selected.");
                }
                runFirmwareUpdateJob.setDeviceId(hardware.getId());
                runFirmwareUpdateJob.setHardwareSnapshot(hardware);
                runFirmwareUpdateJob.setFirmware(firmware);
            }
        }
                
        // Create the job batch and return
        jobBatch.setJobs(jobList);
        jobBatch.setBatchType(JobBatchType.FIRMWARE_UPDATE.name());

        return this.jobBatchService.createJobBatch(jobBatch);
    }

    /**
     * Sets the default http and snmp connection info to the hardware object if the values are missing.
     */
    public void setDefaultHttpSnmpConnectionSettingsIfMissing(Hardware hardwareTemplate) {

        // Only null, blank or non-positive values are replaced, and values already set are kept.
        // SNMP V3 users, the write community and trap targets are never touched.
        if (hardwareTemplate != null) {

            // Get default connection settings from the IP scan defaults
            IpScanHardwareParams defaultHardwareParams = makeIpScanHardwareDefaultParams();

            // HTTP
            DeviceHttpConfig httpConfig = hardwareTemplate.getHttpConfig();
            if (httpConfig == null) {

                httpConfig = new DeviceHttpConfig();
                hardwareTemplate.setHttpConfig(httpConfig);
            }

            // Protocol to use is required
            if ((httpConfig.getProtocolToUse() == null) || (httpConfig.getProtocolToUse().trim().isEmpty())) {

                httpConfig.setProtocolToUse(defaultHardwareParams.getHttpProtocolToUse());
            }

            // HTTP port
            if ((httpConfig.getHttpPort() == null) || (httpConfig.getHttpPort() <= 0)) {

                httpConfig.setHttpPort(defaultHardwareParams.getHttpPort());
            }

            // HTTPS port
            if ((httpConfig.getHttpsPort() == null) || (httpConfig.getHttpsPort() <= 0)) {

                httpConfig.setHttpsPort(defaultHardwareParams.getHttpsPort());
            }

            // SNMP
            DeviceSnmpConfig snmpConfig = hardwareTemplate.getSnmpConfig();
            if (snmpConfig == null) {

                snmpConfig = new DeviceSnmpConfig();
                hardwareTemplate.setSnmpConfig(snmpConfig);
            }

            // Port setting required
            if ((snmpConfig.getPort() == null) || (snmpConfig.getPort() <= 0)) {

                snmpConfig.setPort(defaultHardwareParams.getSnmpPort());
            }

            // SNMP version required
            if ((snmpConfig.getSnmpVersion() == null) || (snmpConfig.getSnmpVersion().trim().isEmpty())) {

                snmpConfig.setSnmpVersion(defaultHardwareParams.getSnmpVersion());
            }

            // SNMP transport required
            if ((snmpConfig.getTransport() == null) || (snmpConfig.getTransport().trim().isEmpty())) {

                snmpConfig.setTransport(defaultHardwareParams.getTransport());
            }

            // Timeout
            if ((snmpConfig.getTimeout() == null) || (snmpConfig.getTimeout() <= 0)) {

                snmpConfig.setTimeout(defaultHardwareParams.getTimeout());
            }

            // SNMP read community string 
            if ((snmpConfig.getReadCommunity() == null) || (snmpConfig.getReadCommunity().trim().isEmpty())) {

                snmpConfig.setReadCommunity(defaultHardwareParams.getReadCommunity());
            }
        }
    }

    /**
     * Returns zero if firmwareVersion equals expectedVersion
     * Returns a positive value if firmwareVersion is greater than expectedVersion
     * Returns a negative value if firmwareVersion is less than expectedVersion
     * Returns null if firmwareVersion cannot be tested
     * Note: Does the # of characters match/exist + does that substring of the current firmare compare lexigraphically with the minimum (as sent)
     */
    public static Integer compareFirmwareVersion(String firmwareVersion, String expectedVersion) {

        // Only the first expectedVersion.length() characters of firmwareVersion are compared, as
        // text, so a version is matched against the prefix of equal length. Examples: ("4.3.2",
        // "4") compares "4" with "4" and returns 0; ("5.2.0", "5.1") is positive; ("3.2", "3.3")
        // is negative; ("2", "3.3") returns null because the version is shorter than the minimum.
        // expectedVersion must be non-null. Callers differ on null: getGdpHardwareList keeps the
        // hardware, while isValidIpScanModelAndFirmwareVersion rejects it.
        Integer result = null;

        if ((firmwareVersion != null) && (!firmwareVersion.trim().isEmpty()) && (expectedVersion.length() <= firmwareVersion.length())) {

            // substring of the current firmare (same length as minimum passed in) 
            // compared lexigraphically with the minimum (as sent)
            String firmwareVersionSubstring = firmwareVersion.substring(0, expectedVersion.length());
            result = firmwareVersionSubstring.compareTo(expectedVersion);
        }

        return result;
    }

    /**
     * Updates the input device fields using the specified model and version information.
     */
    private static void setDeviceInfoFromHardwareModel(Device device, String model, String version, String oem) {

        // Models starting with "RC" take the R-series branch below and are split into V4 or V5 by
        // firmware version.
        boolean isRcUnit = false;
        if ((model != null) && (model.startsWith("RC"))) {

            isRcUnit = true;
        }

        String manufacturer = DeviceManufacturer.GEIST.getDisplayName();
        // An OEM of "VER", in any case, sets the manufacturer to Vertiv; anything else, including
        // null, leaves it as Geist.
        if ("VER".equalsIgnoreCase(oem)) {

            manufacturer = DeviceManufacturer.VERTIV.getDisplayName();
        }

        // Both the short codes reported by the hardware and the DeviceModel enum names are
        // accepted.
        if ((MODEL_IMD_UPGRADABLE_V1.equals(model)) || ("IMD-02X".equals(model)) || ("GEIST_UPGRADEABLE_SERIES_V1".equals(model))) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_UPGRADEABLE_SERIES_V1.getDisplayName());
            device.setDeviceType(DeviceType.RPDU.name());

        } else if ((MODEL_IMD_UPGRADABLE_V2.equals(model)) || ("GEIST_UPGRADEABLE_SERIES_V2".equals(model))) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_UPGRADEABLE_SERIES_V2.getDisplayName());
            device.setDeviceType(DeviceType.RPDU.name());

        } else if ((MODEL_RV4_HORIZONTAL.equals(model)) || (MODEL_RV4_VERTICAL.equals(model)) || ("GEIST_R_SERIES_V4".equals(model)) || (isRcUnit == true)) {

            // Only the first character is compared: "4.3.2" and "3.9" give V4, "5.1" gives V5, and
            // a null or empty version gives UNKNOWN with no device type.
            Integer result = compareFirmwareVersion(version, "4");

            if ((result != null) && (result <= 0)) {

                // Version 4 or lower
                device.setManufacturer(manufacturer);
                device.setModel(DeviceModel.GEIST_R_SERIES_V4.getDisplayName());
                device.setDeviceType(DeviceType.RPDU.name());
            } else if (result != null) {

                device.setManufacturer(manufacturer);
                device.setModel(DeviceModel.GEIST_R_SERIES_V5.getDisplayName());
                device.setDeviceType(DeviceType.RPDU.name());
            } else {

                // Unknown version
                device.setManufacturer(manufacturer);
                device.setModel(DeviceModel.UNKNOWN.getDisplayName());
            }

        } else if ("GEIST_R_SERIES_V5".equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_R_SERIES_V5.getDisplayName());
            device.setDeviceType(DeviceType.PDU.name());

        } else if ((MODEL_WATCHDOG_15.equals(model)) || (MODEL_WATCHDOG_15_P.equals(model))) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_15.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (MODEL_WATCHDOG_100.equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_100.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (DeviceModel.GEIST_WATCHDOG_1000.name().equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_1000.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (DeviceModel.GEIST_WATCHDOG_1200.name().equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_1200.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (DeviceModel.GEIST_WATCHDOG_1250.name().equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_1250.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (DeviceModel.GEIST_WATCHDOG_1400.name().equals(model)) {

            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_WATCHDOG_1400.getDisplayName());
            device.setDeviceType(DeviceType.ENVIRONMENTAL.name());

        } else if (DeviceModel.GEIST_R_SERIES_V3.name().equals(model)) {
            
            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.GEIST_R_SERIES_V3.getDisplayName());
            device.setDeviceType(DeviceType.PDU.name());

        } else if (DeviceModel.UNKNOWN.name().equals(model)) {

            // For UNKNOWN, the manufacturer is set to OTHER regardless of the OEM.
            device.setManufacturer(DeviceManufacturer.OTHER.getDisplayName());
            device.setModel(DeviceModel.UNKNOWN.getDisplayName());
        } else if (((DeviceModel.OTHER.name().equals(model)) || ((device != null) && (model != null) && (!model.trim().isEmpty())))) { //Add support for generic model string displayed upon discovery

            // Any other non-blank model string lands here as OTHER. A null or blank model leaves
            // the device unchanged.
            device.setManufacturer(manufacturer);
            device.setModel(DeviceModel.OTHER.getDisplayName());
        }
    }

    /**
     * Updates the hardware SNMP V3 config with the specified SNMP V3 user data.
     */
    private void convertSnmpV3UserToHardwareSnmpV3Config(SnmpV3User userGetData, DeviceSnmpV3Config hardwareSnmpV3Config) {

        // User Name
        hardwareSnmpV3Config.setUserName(userGetData.getUsername());

        // Auth Protocol
        String authProtocol = userGetData.getAuthType();
        // Unrecognised protocol names become null rather than being stored as raw text.
        SnmpV3Authentication snmpV3Authentication = SnmpV3Authentication.lookup(authProtocol);
        if (snmpV3Authentication == null) {

            hardwareSnmpV3Config.setAuthProtocol(null);
        } else {

            hardwareSnmpV3Config.setAuthProtocol(snmpV3Authentication.name());
        }

        // Auth Password
        hardwareSnmpV3Config.setIsAuthPasswordSet(userGetData.getAuthPasswordSet());
        // Passwords are copied only when the device reports one as set and returns it; otherwise
        // the field is left as it was.
        if ((userGetData.getAuthPasswordSet() != null) && (userGetData.getAuthPasswordSet()) && (userGetData.getAuthPassword() != null)) {

            hardwareSnmpV3Config.setAuthPassword(userGetData.getAuthPassword());
        }

        // Privacy Protocol (AES = AES128)
        String privacyProtocol = userGetData.getPrivType();
        // Plain "AES" is mapped to AES128 before the lookup.
        if ("AES".equalsIgnoreCase(privacyProtocol)) {

            privacyProtocol = "AES128";
        }

        SnmpV3Privacy snmpV3Privacy = SnmpV3Privacy.lookup(privacyProtocol);
        if (snmpV3Privacy == null) {

            hardwareSnmpV3Config.setPrivacyProtocol(null);
        } else {

            hardwareSnmpV3Config.setPrivacyProtocol(snmpV3Privacy.name());
        }

        // Privacy Password
        hardwareSnmpV3Config.setIsPrivacyPasswordSet(userGetData.getPrivPasswordSet());
        if ((userGetData.getPrivPasswordSet() != null) && (userGetData.getPrivPasswordSet()) && (userGetData.getPrivPassword() != null)) {

            hardwareSnmpV3Config.setPrivacyPassword(userGetData.getPrivPassword());
        }
    }

    /**
     * Updates the hardware SNMP trap target with the specified SNMP target data.
     */
    private void convertSnmpTargetToHardwareSnmpTrapTarget(SnmpTarget targetGetData, DeviceSnmpTrapTarget hardwareTrapTarget) {

        // IP Address
        hardwareTrapTarget.setIpAddress(targetGetData.getIpAddress());

        // Version (1, 2c, 3 = V1, V2C, V3)
        hardwareTrapTarget.setVersion(targetGetData.getTrapVersion());

        // Known versions are renamed. Any other value keeps the raw text set just above, and a
        // null stays null.
        String version = targetGetData.getTrapVersion();
        if ("1".equalsIgnoreCase(version)) {

            hardwareTrapTarget.setVersion("V1");
        } else if ("2C".equalsIgnoreCase(version)) {

            hardwareTrapTarget.setVersion("V2C");
        } else if ("3".equalsIgnoreCase(version)) {

            hardwareTrapTarget.setVersion("V3");
        }
    }

    /**
     * Converts the input GDP reply object to the output hardware object.
     */
    private Hardware convertGdpReplyToHardware(GdpInfoReply replyData) {

        if (replyData == null) {

            throw new InvalidParameterException("GDP information response was null.");
        }

        // Use values depending on whether DHCP is set
        String ipAddress = null;
        Integer prefix = null;

        // A null DHCP flag falls back to the static address and prefix.
        if ((replyData.getDhcpOn() != null) && (replyData.getDhcpOn())) {

            ipAddress = replyData.getDhcpAddress();
            prefix = replyData.getDhcpPrefix();
        } else {
            
            ipAddress = replyData.getStaticAddress();
            prefix = replyData.getStaticPrefix();
        }

        // Hardware object
        Hardware hardware = new Hardware();

        // Set values in the hardware from the latest device scan data
        hardware.setHardwareFound(true);
        setDeviceInfoFromHardwareModel(hardware, replyData.getModel(), replyData.getVersion(), replyData.getOem());

        hardware.setNetworkConfig(new DeviceNetworkConfig());
        hardware.setSystemConfig(new DeviceSystemConfig());

        hardware.getNetworkConfig().setIpAddress(ipAddress);
        hardware.getNetworkConfig().setNetworkPrefix(prefix);
        // The reply must carry a MAC. It is uppercased like every other MAC this class compares.
        hardware.getNetworkConfig().setMacAddress(replyData.getMacAddress().toUpperCase());

        hardware.setConfigurable(replyData.getConfigurable());
        hardware.setAdminExists(replyData.getAdminExists());

        hardware.getSystemConfig().setLabel(replyData.getLabel());
        hardware.setFirmwareVersion(replyData.getVersion());

        hardware.getNetworkConfig().setDhcpOn(replyData.getDhcpOn());
        hardware.getNetworkConfig().setIpGateway(replyData.getIp4GW());
        hardware.getNetworkConfig().setHostName(replyData.getHostName());

        hardware.setSerialNumber(replyData.getSerialNumber());

        // Set HTTP ports (null if not specified in results)
        if ((replyData.getHttpPort() != null) || (replyData.getHttpsPort() != null)) {

            // The HTTP config is created only when at least one port is reported, so a missing
            // HTTP config means the reply had no port data.
            DeviceHttpConfig httpConfig = new DeviceHttpConfig();
            httpConfig.setHttpPort(replyData.getHttpPort());
            httpConfig.setHttpsPort(replyData.getHttpsPort());
            hardware.setHttpConfig(httpConfig);
        }
        return hardware;
    }

    /**
     * Return the Hardware object that is the resule of the api get response.
     */
    public Hardware convertApiGetResponseToHardware(ApiGetResponse apiGetResponse, ConnectionInfo connectionInfo, String targetIP) {

        if ((apiGetResponse == null) || (apiGetResponse.getData() == null)) {

            throw new InvalidParameterException("Hardware scan result was empty.");
        }

        // System Config
        // Network Config
        Hardware hardware = new Hardware();

        // The scanned target IP is stored instead of any address the device reports, so the stored
        // IP is the one that was actually reached.
        hardware.setHardwareFound(true);
        hardware.setSystemConfig(new DeviceSystemConfig());
        DeviceSystemConfig systemConfig = hardware.getSystemConfig();
        hardware.setNetworkConfig(new DeviceNetworkConfig());
        DeviceNetworkConfig networkConfig = hardware.getNetworkConfig();
        
        // Set IP address instead of using value returned from device
        networkConfig.setIpAddress(targetIP);
        
        // Set the connection info
        hardware.setConnectionInfo(connectionInfo);

        // SYS
        ApiGetResponse.Sys sys = apiGetResponse.getData().getSys();
        if (sys != null) {
            
            setDeviceInfoFromHardwareModel(hardware, sys.getModel(), sys.getVersion(), sys.getOem());
        
            hardware.setFirmwareVersion(sys.getVersion());
            hardware.setModelNumber(sys.getModelNumber());
            hardware.setSerialNumber(sys.getSerialNumber());
        
            ApiGetResponse.State state = sys.getState();
            if (state != null) {

                Boolean adminExists = state.getAdminExists();
                hardware.setAdminExists(adminExists);

                // An existing admin marks the hardware as not configurable. False or null leaves
                // configurable unset, which getGdpHardwareList treats as configurable.
                if ((adminExists != null) && (adminExists)) {

                    hardware.setConfigurable(false);
                }
            }
        }

        // CONF
        ApiGetResponse.Conf conf = apiGetResponse.getData().getConf();
        if (conf != null) {
            
            // SYSTEM
            ApiGetResponse.System system = conf.getSystem();
            if (system != null) {

                systemConfig.setLabel(system.getLabel());
                networkConfig.setHostName(system.getHostname());
            }
                
            // NETWORK
            ApiGetResponse.Network network = conf.getNetwork();
            if (network != null) {
                
                ApiGetResponse.Ethernet ethernet = network.getEthernet();
                if (ethernet != null) {

                    String macAddress = ethernet.getMacAddr();
                    if (macAddress != null) {
                        
                        macAddress = macAddress.toUpperCase();
                    }
                    networkConfig.setMacAddress(macAddress);
                    networkConfig.setDhcpOn(ethernet.getDhcpOn());
                    networkConfig.setIpGateway(ethernet.getIp4GW());

                    // For getting the prefix
                    List<Address> addresses = ethernet.getIpv4Addresses();
                    if (addresses != null) {

                        for (ApiGetResponse.Address address : addresses) {

                            // The prefix comes only from the IPv4 entry equal to the target IP; if
                            // no entry matches, the prefix stays null. Each non-null entry must
                            // carry a non-null address for this comparison.
                            if ((address != null) && (address.getAddress().equals(targetIP))) {

                                // The entry matching the target IP gives the prefix
                                networkConfig.setNetworkPrefix(address.getPrefix());
                                break;
                            }
                        }
                    }

                    // For getting the ip6 address
                    addresses = ethernet.getIpv6Addresses();
                    if (addresses != null) {

                        for (ApiGetResponse.Address address : addresses) {

                            // First non-null entry is the address
                            if (address != null) {

                                networkConfig.setIp6Address(address.getAddress());
                                break;
                            }
                        }
                    }

                    // DNS addresses
                    networkConfig.setDnsAddress1(ethernet.getDnsAddress0());
                    // The device numbers its DNS servers from 0, while the config numbers them
                    // from 1: dnsAddress0 goes to DnsAddress1 and dnsAddress1 goes to DnsAddress2.
                    networkConfig.setDnsAddress2(ethernet.getDnsAddress1());
                }
            }

            // HTTP
            ApiGetResponse.Http http = conf.getHttp();
            // The HTTP config is created whenever conf is present, even without HTTP data, and is
            // pruned below if nothing in it is set.
            hardware.setHttpConfig(new DeviceHttpConfig());
            DeviceHttpConfig httpConfig = hardware.getHttpConfig();
            if (http != null) {

                httpConfig.setHttpEnabled(http.isHttpEnabled());
                httpConfig.setHttpPort(http.getHttpPort());
                httpConfig.setHttpsPort(http.getHttpsPort());
            }

            // AUTH - Users
            ApiGetResponse.Auth auth = apiGetResponse.getData().getAuth();
            // Users are read from data.auth but only inside the conf branch, so a response without
            // conf yields no users at all.
            if (auth != null) {

                List<User> users = auth.getUsers();
                if (users != null) {

                    httpConfig.setHttpUsers(new ArrayList<DeviceHttpUser>());
                    for (User user : users) {
                        
                        DeviceHttpUser httpUser = new DeviceHttpUser();
                        httpConfig.getHttpUsers().add(httpUser);
                        // Every user in the response must have a non-null username; it is also
                        // compared with "guest" below.
                        httpUser.setUserName(user.getUsername());
                        httpUser.setIsPasswordSet(user.getPasswordSet());
                        httpUser.setIsAdmin(user.getAdmin());
                        httpUser.setIsControl(user.getControl());
                        httpUser.setIsEnabled(user.getEnabled());

                        // The guest user is not deletable and has no admin or control permissions
                        if (user.getUsername().equals("guest")) {
                            
                            httpUser.setIsDeletable(false);
                            httpUser.setIsAdmin(false);
                            httpUser.setIsControl(false);
                        }
                    }
                }
            }

            // SNMP
            ApiGetResponse.Snmp snmp = conf.getSnmp();
            if (snmp != null) {

                hardware.setSnmpConfig(new DeviceSnmpConfig());
                DeviceSnmpConfig snmpConfig = hardware.getSnmpConfig();
                snmpConfig.setPort(snmp.getPort());
                snmpConfig.setReadCommunity(snmp.getReadCommunity());
                snmpConfig.setWriteCommunity(snmp.getWriteCommunity());
                snmpConfig.setTrapCommunity(snmp.getTrapCommunity());
                
                // Use the Enabled field when returned, otherwise the V1v2c/V3 Enabled fields
                if (snmp.getEnabled() != null) {
                    
                    snmpConfig.setV1v2cEnabled(snmp.getEnabled());
                    snmpConfig.setV3Enabled(snmp.getEnabled());
                } else {
                    
                    snmpConfig.setV1v2cEnabled(snmp.getV1v2cEnabled());
                    snmpConfig.setV3Enabled(snmp.getV3Enabled());
                }

                // SNMP V3 Users - replaces entries that need updated and pushes null values when no update needed!
                ApiGetResponse.SnmpV3Users snmpV3Users = snmp.getV3Users();
                if (snmpV3Users != null) {

                    // read
                    SnmpV3User snmpV3User = snmpV3Users.getRead();
                    if (snmpV3User != null) {

                        // snmpConfig was created just above, so these null checks always create
                        // fresh V3 config objects.
                        if (snmpConfig.getSnmpV3ReadUser() == null) {
                            
                            snmpConfig.setSnmpV3ReadUser(new DeviceSnmpV3Config());
                        }
                        convertSnmpV3UserToHardwareSnmpV3Config(snmpV3User, snmpConfig.getSnmpV3ReadUser());
                    } else{
                        
                        snmpConfig.setSnmpV3ReadUser((DeviceSnmpV3Config)null);                           
                    }

                    // write
                    snmpV3User = snmpV3Users.getWrite();
                    if (snmpV3User != null) {

                        if (snmpConfig.getSnmpV3WriteUser() == null) { 
                            
                            snmpConfig.setSnmpV3WriteUser(new DeviceSnmpV3Config());
                        }
                        convertSnmpV3UserToHardwareSnmpV3Config(snmpV3User, snmpConfig.getSnmpV3WriteUser());
                    } else {

                        snmpConfig.setSnmpV3WriteUser((DeviceSnmpV3Config)null);
                    }

                    // trap
                    snmpV3User = snmpV3Users.getTrap();
                    if (snmpV3User != null) {

                        if (snmpConfig.getSnmpV3TrapUser() == null) { 
                            
                            snmpConfig.setSnmpV3TrapUser(new DeviceSnmpV3Config());
                        }
                        convertSnmpV3UserToHardwareSnmpV3Config(snmpV3User, snmpConfig.getSnmpV3TrapUser());
                    } else {
                        
                        snmpConfig.setSnmpV3TrapUser((DeviceSnmpV3Config)null);
                    }
                } else {
                        
                    snmpConfig.setSnmpV3ReadUser((DeviceSnmpV3Config)null);
                    snmpConfig.setSnmpV3WriteUser((DeviceSnmpV3Config)null); 
                    snmpConfig.setSnmpV3TrapUser((DeviceSnmpV3Config)null);
                }

                // SNMP Targets - replaces entries that need updated and pushes null values when no update needed!
                ApiGetResponse.SnmpTargets snmpTargets = snmp.getTargets();
                if (snmpTargets != null) {

                    // target0
                    SnmpTarget snmpTarget = snmpTargets.getTarget0();
                    if (snmpTarget != null) {

                        if (snmpConfig.getTrapTarget1() == null) {
                            
                            snmpConfig.setTrapTarget1(new DeviceSnmpTrapTarget());
                        }
                        // target0 fills TrapTarget1 and target1 fills TrapTarget2; the numbering
                        // shifts by one.
                        convertSnmpTargetToHardwareSnmpTrapTarget(snmpTarget, snmpConfig.getTrapTarget1());
                    } else{
                        
                        snmpConfig.setTrapTarget1((DeviceSnmpTrapTarget)null);                           
                    }

                    // target1
                    snmpTarget = snmpTargets.getTarget1();
                    if (snmpTarget != null) {

                        if (snmpConfig.getTrapTarget2() == null) { 

                            snmpConfig.setTrapTarget2(new DeviceSnmpTrapTarget());
                        }
                        convertSnmpTargetToHardwareSnmpTrapTarget(snmpTarget, snmpConfig.getTrapTarget2());
                    } else{

                        snmpConfig.setTrapTarget2((DeviceSnmpTrapTarget)null);
                    }
                }
            }
            
            // Email
            ApiGetResponse.Email email = conf.getEmail();
            if (email != null) {
                
                hardware.setEmailConfig(new DeviceEmailConfig());
                DeviceEmailConfig emailConfig = hardware.getEmailConfig();
                emailConfig.setSmtpServer(email.getServer());
                emailConfig.setSmtpPort(email.getPort());
                emailConfig.setUserName(email.getUsername());
                emailConfig.setIsPasswordSet(email.getPasswordSet());
                
                // Password
                if ((email.getPasswordSet() != null &&  email.getPasswordSet() && email.getPassword() != null)) {

                    emailConfig.setPassword(email.getPassword());
                }
                
                // From Address
                emailConfig.setFromEmailAddress(email.getSender());

                // Targets
                ApiGetResponse.EmailTargets emailTargets = email.getTargets();
                if (emailTargets != null) {
                    
                    List<ApiGetResponse.EmailTarget> targetList = emailTargets.getTargets();
                    if (targetList != null) {
                        
                        emailConfig.setEmailTargets(new ArrayList<DeviceEmailTarget>());
                        for (ApiGetResponse.EmailTarget target : targetList) {
                            
                            DeviceEmailTarget deviceEmailTarget = new DeviceEmailTarget();
                            emailConfig.getEmailTargets().add(deviceEmailTarget);
                            // The target's name is stored as its email address.
                            deviceEmailTarget.setEmailAddress(target.getName());
                        }
                    }
                }
            }

            // Contact
            ApiGetResponse.Contact contact = conf.getContact();
            if (contact != null) {
                
                hardware.setLocationDetail(contact.getLocation());

                systemConfig.setDescription(contact.getDescription());
                systemConfig.setAdminName(contact.getContactName());
                systemConfig.setAdminEmail(contact.getContactEmail());
                systemConfig.setAdminPhone(contact.getContactPhone());
            }

            // Locale
            ApiGetResponse.Locale locale = conf.getLocale();
            if (locale != null) {
                
                systemConfig.setLanguage(locale.getDefaultLang());
                systemConfig.setTempUnits(locale.getUnits());
            }

            // Syslog
            ApiGetResponse.Syslog syslog = conf.getSyslog();
            if (syslog != null) {
                
                systemConfig.setRemoteSyslogEnabled(syslog.getEnabled());
                systemConfig.setRemoteSyslogIpAddress(syslog.getTarget());
                systemConfig.setRemoteSyslogPort(syslog.getPort());
            }
        }

        // (Don't write empty values when updating)
        if (!isAnyWritableHardwareEmailConfigFieldSet(hardware.getEmailConfig())) {
            
            // No writable email config field is set
            hardware.setEmailConfig(null);
        } else if (!isAnyWritableHardwareEmailTargetsFieldSet(hardware.getEmailConfig().getEmailTargets())) {
            
            // No writable email target field is set
            hardware.getEmailConfig().setEmailTargets(null);
        } else {
            
            // Remove list items with no writable field set
            List<DeviceEmailTarget> deviceEmailTargetList = new ArrayList<DeviceEmailTarget>();
            // Only targets that carry an email address survive. If none do, the list becomes null
            // rather than empty.
            for (DeviceEmailTarget currentEmailTarget : hardware.getEmailConfig().getEmailTargets()) {
                
                if (isAnyWritableHardwareEmailTargetFieldSet(currentEmailTarget)) {
                    
                    deviceEmailTargetList.add(currentEmailTarget);
                }
            }
            
            if (deviceEmailTargetList.isEmpty()) {
                
                hardware.getEmailConfig().setEmailTargets(null);
            } else {
                
                hardware.getEmailConfig().setEmailTargets(deviceEmailTargetList);
            }
        }
        
        // A config whose only set field is an empty user list counts as set, so it survives this
        // first check. The users check below then nulls the list while keeping the config.
        if (!isAnyWritableHardwareHttpConfigFieldSet(hardware.getHttpConfig())) {
            
            // No writable HTTP config field is set
            hardware.setHttpConfig(null);
        } else if (!isAnyWritableHardwareHttpUsersFieldSet(hardware.getHttpConfig().getHttpUsers())) {
            
            // No writable HTTP user field is set
            hardware.getHttpConfig().setHttpUsers(null);
        } else {
            
            // Remove list items with no writable field set
            List<DeviceHttpUser> deviceHttpUserList = new ArrayList<DeviceHttpUser>();
            for (DeviceHttpUser currentHttpUser : hardware.getHttpConfig().getHttpUsers()) {
                
                if (isAnyWritableHardwareHttpUserFieldSet(currentHttpUser)) {
                    
                    deviceHttpUserList.add(currentHttpUser);
                }
            }
            
            if (deviceHttpUserList.isEmpty()) {
                
                hardware.getHttpConfig().setHttpUsers(null);
            } else {
                
                hardware.getHttpConfig().setHttpUsers(deviceHttpUserList);
            }
        }

        // The target IP is always written above, so the network config is only nulled when
        // targetIP itself was null and nothing else was read.
        if (!isAnyWritableHardwareNetworkConfigFieldSet(hardware.getNetworkConfig())) {
            
            // No writable network config field is set
            hardware.setNetworkConfig(null);
        }

        if (!isAnyWritableHardwareSnmpConfigFieldSet(hardware.getSnmpConfig())) {
            
            // No writable SNMP config field is set
            hardware.setSnmpConfig(null);
        } else {
            
            // Remove SNMP targets and users with no writable field set
            if (!isAnyWritableHardwareSnmpV3ConfigFieldSet(hardware.getSnmpConfig().getSnmpV3ReadUser())) {
            
                // These entries are pruned one by one even when the SNMP config as a whole
                // survives, so a V3 user or trap target with nothing set is sent as null.
                hardware.getSnmpConfig().setSnmpV3ReadUser(null);
            }
            if (!isAnyWritableHardwareSnmpV3ConfigFieldSet(hardware.getSnmpConfig().getSnmpV3TrapUser())) {
            
                hardware.getSnmpConfig().setSnmpV3TrapUser(null);
            }
            if (!isAnyWritableHardwareSnmpV3ConfigFieldSet(hardware.getSnmpConfig().getSnmpV3WriteUser())) {
            
                hardware.getSnmpConfig().setSnmpV3WriteUser(null);
            }
            if (!isAnyWritableHardwareSnmpTrapTargetFieldSet(hardware.getSnmpConfig().getTrapTarget1())) {
            
                hardware.getSnmpConfig().setTrapTarget1(null);
            }
            if (!isAnyWritableHardwareSnmpTrapTargetFieldSet(hardware.getSnmpConfig().getTrapTarget2())) {
            
                hardware.getSnmpConfig().setTrapTarget2(null);
            }
        }
        
        if (!isAnyWritableHardwareSystemConfigFieldSet(hardware.getSystemConfig())) {
            
            // No writable system config field is set
            hardware.setSystemConfig(null);
        }
        
        return hardware;
    }
    
    /**
     * Returns true if at least one writable field in the hardware network config object is set.
     */
    public boolean isAnyWritableHardwareNetworkConfigFieldSet(DeviceNetworkConfig deviceNetworkConfig) {
        
        // Set means non-null here, so any value counts. The first non-null field returns true.
        if (deviceNetworkConfig != null) {
            
            if (deviceNetworkConfig.getDhcpOn() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getDnsAddress1() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getDnsAddress2() != null) {
                
                return true;                
            } else if (deviceNetworkConfig.getHostName() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getIp6Address() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getIpAddress() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getIpGateway() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getMacAddress() != null) {
                
                return true;
            } else if (deviceNetworkConfig.getNetworkPrefix() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware HTTP config object is set.
     */
    public boolean isAnyWritableHardwareHttpConfigFieldSet(DeviceHttpConfig deviceHttpConfig) {
        
        if (deviceHttpConfig != null) {
            
            if (deviceHttpConfig.getHttpEnabled() != null) {
                
                return true;
            } else if (deviceHttpConfig.getHttpPort() != null) {
                
                return true;
            } else if (deviceHttpConfig.getHttpUsers() != null) {
                
                return true;                
            } else if (deviceHttpConfig.getHttpsPort() != null) {
                
                return true;
            } else if (deviceHttpConfig.getProtocolToUse() != null) {
                
                return true;
            } else if (deviceHttpConfig.getUrl() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware HTTP users list is set.
     */
    public boolean isAnyWritableHardwareHttpUsersFieldSet(List<DeviceHttpUser> deviceHttpUserList) {
        
        // A null or empty list returns false; otherwise the result is true as soon as one user has
        // any field set.
        if ((deviceHttpUserList != null) && (!deviceHttpUserList.isEmpty())) {
        
            for (DeviceHttpUser deviceHttpUser : deviceHttpUserList) {
                
                if (isAnyWritableHardwareHttpUserFieldSet(deviceHttpUser)) {
                
                    return true;
                }
            }
        } else {
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware HTTP user field is set.
     */
    public boolean isAnyWritableHardwareHttpUserFieldSet(DeviceHttpUser deviceHttpUser) {
        
        if (deviceHttpUser != null) {
            
            if (deviceHttpUser.getIsAdmin() != null) {
                
                return true;
            } else if (deviceHttpUser.getIsControl() != null) {
                
                return true;
            } else if (deviceHttpUser.getIsEnabled() != null) {
                
                return true;                
            } else if (deviceHttpUser.getIsPasswordSet() != null) {
                
                return true;
            } else if (deviceHttpUser.getPassword() != null) {
                
                return true;
            } else if (deviceHttpUser.getUserName() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware SNMP config object is set.
     */
    public boolean isAnyWritableHardwareSnmpConfigFieldSet(DeviceSnmpConfig deviceSnmpConfig) {
        
        if (deviceSnmpConfig != null) {
            
            // Nested V3 users and trap targets count only if one of their own fields is set; an
            // empty nested object does not.
            if (deviceSnmpConfig.getV1v2cEnabled() != null) {
                
                return true;
            } else if (deviceSnmpConfig.getV3Enabled() != null) {
                
                return true;
            } else if (deviceSnmpConfig.getPort() != null) {
                
                return true;                
            } else if (deviceSnmpConfig.getReadCommunity() != null) {
                
                return true;
            } else if (isAnyWritableHardwareSnmpV3ConfigFieldSet(deviceSnmpConfig.getSnmpV3ReadUser())) {
                
                return true;
            } else if (isAnyWritableHardwareSnmpV3ConfigFieldSet(deviceSnmpConfig.getSnmpV3TrapUser())) {
                
                return true;
            } else if (isAnyWritableHardwareSnmpV3ConfigFieldSet(deviceSnmpConfig.getSnmpV3WriteUser())) {
                
                return true;
            } else if (deviceSnmpConfig.getTrapCommunity() != null) {
                
                return true;
            } else if (isAnyWritableHardwareSnmpTrapTargetFieldSet(deviceSnmpConfig.getTrapTarget1())) {
                
                return true;
            } else if (isAnyWritableHardwareSnmpTrapTargetFieldSet(deviceSnmpConfig.getTrapTarget2())) {
                
                return true;
            } else if (deviceSnmpConfig.getWriteCommunity() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware SNMP V3 config object is set.
     */
    public boolean isAnyWritableHardwareSnmpV3ConfigFieldSet(DeviceSnmpV3Config deviceSnmpV3Config) {
        
        if (deviceSnmpV3Config != null) {
            
            if (deviceSnmpV3Config.getIsAuthPasswordSet() != null) {
                
                return true;
            } else if (deviceSnmpV3Config.getIsPrivacyPasswordSet() != null) {
                
                return true;
            } else if (deviceSnmpV3Config.getAuthPassword() != null) {
                
                return true;
            } else if (deviceSnmpV3Config.getAuthProtocol() != null) {
                
                return true;
            } else if (deviceSnmpV3Config.getPrivacyPassword() != null) {
                
                return true;                
            } else if (deviceSnmpV3Config.getPrivacyProtocol() != null) {
                
                return true;
            } else if (deviceSnmpV3Config.getUserName() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware SNMP trap target object is set.
     */
    public boolean isAnyWritableHardwareSnmpTrapTargetFieldSet(DeviceSnmpTrapTarget deviceSnmpTrapTarget) {

        if (deviceSnmpTrapTarget != null) {

            if (deviceSnmpTrapTarget.getIpAddress() != null) {

                return true;
            } else if (deviceSnmpTrapTarget.getVersion() != null) {

                return true;                
            }
        }

        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware email config object is set.
     */
    public boolean isAnyWritableHardwareEmailConfigFieldSet(DeviceEmailConfig deviceEmailConfig) {
        
        if (deviceEmailConfig != null) {
            
            // The targets count only when at least one target has an email address.
            if (deviceEmailConfig.getIsPasswordSet() != null) {
                
                return true;
            } else if (isAnyWritableHardwareEmailTargetsFieldSet(deviceEmailConfig.getEmailTargets())) {
                
                return true;
            } else if (deviceEmailConfig.getFromEmailAddress() != null) {
                
                return true;
            } else if (deviceEmailConfig.getPassword() != null) {
                
                return true;                
            } else if (deviceEmailConfig.getSmtpPort() != null) {
                
                return true;
            } else if (deviceEmailConfig.getSmtpServer() != null) {
                
                return true;
            } else if (deviceEmailConfig.getUserName() != null) {
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true if at least one writable field in the hardware email targets list is set.
     */
    public boolean isAnyWritableHardwareEmailTargetsFieldSet(List<DeviceEmailTarget> deviceEmailTargetList) {

        if ((deviceEmailTargetList != null) && (!deviceEmailTargetList.isEmpty())) {

            for (DeviceEmailTarget deviceEmailTarget : deviceEmailTargetList) {

                if (isAnyWritableHardwareEmailTargetFieldSet(deviceEmailTarget)) {

                    return true;
                }
            }
        } else {

            return false;
        }

        return false;
    }

    /**
     * Returns true if at least one writable field in the hardware email target is set.
     */
    public boolean isAnyWritableHardwareEmailTargetFieldSet(DeviceEmailTarget deviceEmailTarget) {

        if (deviceEmailTarget != null) {

            // Must have an email address to consider non-null field
            if (deviceEmailTarget.getEmailAddress() != null) {

                return true;
            } 
        }

        // No email address is set to non-null
        return false;
    }
    
    /**
     * Returns true if at least one writable field in the hardware system config object is set.
     */
    public boolean isAnyWritableHardwareSystemConfigFieldSet(DeviceSystemConfig deviceSystemConfig) {
        
        if (deviceSystemConfig != null) {
            
            if (deviceSystemConfig.getRemoteSyslogEnabled() != null) {
                
                return true;
            } else if (deviceSystemConfig.getAdminEmail() != null) {
                
                return true;
            } else if (deviceSystemConfig.getAdminName() != null) {
                
                return true;
            } else if (deviceSystemConfig.getAdminPhone() != null) {
                
                return true;
            } else if (deviceSystemConfig.getDescription() != null) {
                
                return true;
            } else if (deviceSystemConfig.getLabel() != null) {
                
                return true;
            } else if (deviceSystemConfig.getLanguage() != null) {
                
                return true;
            } else if (deviceSystemConfig.getRemoteSyslogEnabled() != null) {
                
                return true;
            } else if (deviceSystemConfig.getRemoteSyslogIpAddress() != null) {
                
                return true;
            } else if (deviceSystemConfig.getRemoteSyslogPort() != null) {
                
                return true;
            } else if (deviceSystemConfig.getTempUnits() != null) {
                
                return true;
            }
        }
        
        return false;
    }
    
    /*
     * Returns a message describing the connection error to display to the user.
     */
    public String getExceptionMessage(HardwareHttpDao httpDao, boolean isGet, Exception e){
        return getExceptionMessage(httpDao, isGet, e, null);
    }

    /*
     * Returns a message describing the connection error to display to the user.
     * The specified name is appended to the message when not null.
     */
    public String getExceptionMessage(HardwareHttpDao httpDao, boolean isGet, Exception e, String name){
        // Get conInfo that was updated right after the connection error
        String result = "Unexpected error occurred";
        // Messages are chosen in this order: a message already recorded on the connection, then a
        // login failure, then a failed connection, worded by isGet and by SNMP cause. With no DAO,
        // no connection info, or a recorded success that matches none of these, the default text
        // remains.
        if ((httpDao != null) && (httpDao.getConnectionInfo() != null)) {

            ConnectionInfo conInfo = httpDao.getConnectionInfo();
            if (conInfo.getConnectionMessage() != null) {

                // Message was preset during connection attempt. Display pre-set message
                result = conInfo.getConnectionMessage(); 
            }else{

                if(e instanceof HardwareLoginException ){

                    // Provide specific info during login
                    result = "Error logging in to hardware with admin credentials";
                }else{

                    // set generic message based on connection successful
                    if(conInfo.getConnectionSuccessful() == null || !conInfo.getConnectionSuccessful()){

                        // connection failed
                        
                        if(isGet){
                            
                            result = "Lost connection to hardware";
                        } else {
                            
                            // Check most common type
                            if(SnmpClient.isSnmpCaused(e)){

                                result = "Error establishing connection to hardware over SNMP";
                            } else{ 
                                
                                // set generic message
                                result = "Error establishing connection to hardware";
                            }
                        }
                    }
                }
            }
        }
        
        if(name!=null){
            
            // For example, name "DNS" after "Lost connection to hardware" gives "Lost connection
            // to hardware DNS." once the period is added.
            result += " "+name;
        }
        
        // Append a period if it does not exist as last character (false if empty)
        if((result.length()> 0) && (!".".equals(result.substring((result.length() - 1))))){
            
            // A recorded message that already ends in "." is not given a second period.
            result += ".";
        }
        
        return result;
    }    

    /**
     * Takes a comma delimited list of individual ip addresses and/or ip ranges separated by dashes.
     * Converts this list to a list of individual ip addresses.
     * Removes duplicates.
     * Returns the list sorted.
     */
    private List<String> ipAddressesToUniqueSortedList(String ipAddressField) {

        // Output object (may contain duplicated and unsorted values)
        List<String> expandedList = new ArrayList<String>();

        if ((ipAddressField != null) && (!ipAddressField.trim().isEmpty())) {

            String updatedFields = ipAddressField.replaceAll("\\s+", "");
            String[] ipAddressArray = updatedFields.split(",");
            
            // Validate each value and expand ip ranges into a list of individual ip addresses
            for (String ipAddressString : ipAddressArray) {

                if (ipAddressString.contains("-")) {

                    // Range of values
                    String[] ipAddressRange = ipAddressString.split("-");
                    // Exactly one dash is allowed, so "a-b-c" is rejected.
                    if (ipAddressRange.length != 2) {

                        throw new InvalidParameterException(String.format("Invalid IP range found: %s", ipAddressString));
                    }

                    int increment = 1;
                    // Ranges are always expanded with a step of 1 here.
                    expandedList.addAll(ipAddressRangeToList(ipAddressRange[0], ipAddressRange[1], increment));
                } else {

                    // Single value
                    if (!NetworkUtils.ipAddressIsValid(ipAddressString)) {

                        throw new InvalidParameterException(String.format("Invalid IP address format: %s", ipAddressString));
                    }
                    expandedList.add(ipAddressString);
                }
            }
        }

        // Output object (should have values unique and sorted)
        List<String> results = new ArrayList<String>(); 

        // Remove entries that are duplicated
        for (String ipString : expandedList) {

            // Duplicates from repeated entries or overlapping ranges are dropped, keeping the
            // first appearance. Each entry costs a linear scan of the results.
            if (!results.contains(ipString)) {

                results.add(ipString);
            }
        }

        // return the sorted list
        return sortIpAddresses(results);
    }

    /**
     * Sorts the specified list of IP addresses in ascending order.
     * Use the "order by" logic in the Query class.
     */
    private List<String> sortIpAddresses(List<String> ipAddresses) {

        // Returns null for a null or empty list.
        List<String> sortedList = null;

        // Validate list of ip addresses to be sorted
        if ((ipAddresses != null) && (!ipAddresses.isEmpty())) {

            // Create sort wrapper objects as this method does not have an entity class to wrap the list in
            class Ip {

                private String ip;

                public Ip(String ip) {

                    this.ip = ip;
                }

                public String getIp() {

                    return this.ip;
                }
            }

            List<Ip> ipList = new ArrayList<Ip>();
            for (String ip : ipAddresses) {

                ipList.add(new Ip(ip));
            }

            Query orderByIp = new Query();
            List<Query.OrderBy> orderByList = new ArrayList<Query.OrderBy>();
            Query.OrderBy orderBy = new Query.OrderBy();
            // The key "ip" refers to the wrapper's ip property, exposed by getIp; keep the key and
            // the names in step.
            orderBy.setOrderBy("ip");
            orderByList.add(orderBy);
            orderByIp.setOrderByList(orderByList);
            ipList = orderByIp.orderList(ipList);

            sortedList = new ArrayList<String>();
            for (Ip ip : ipList) {

                sortedList.add(ip.getIp());
            }
        }

        return sortedList;
    }

    /**
     * Takes a startIp and an endIp.
     * Returns a list of the ips between and including the start and end IP addresses.
     */
    private List<String> ipAddressRangeToList(String startIp, String endIp, Integer increment) {

        List<String> ipAddresses = new ArrayList<String>();

        if ((increment == null) || (increment <= 0)) {

            throw new InvalidParameterException(String.format("Invalid IP address increment value: %d", increment));
        }

        if (!NetworkUtils.ipAddressIsValid(startIp)) {

            throw new InvalidParameterException(String.format("Invalid starting IP address found in range: %s", startIp));
        } else if (!NetworkUtils.ipAddressIsValid(endIp)) {

            throw new InvalidParameterException(String.format("Invalid ending IP address found in range: %s", endIp));
        }

        // Split parts of start and end IPs
        String ipSubString1 = startIp.substring(0, startIp.lastIndexOf(".") + 1);
        String ipSubString2 = endIp.substring(0, endIp.lastIndexOf(".") + 1);

        if (!ipSubString1.equals(ipSubString2)) {

            throw new InvalidParameterException(String.format("Starting IP address prefix (%s) must match ending IP address prefix (%s).", ipSubString1, ipSubString2));
        }

        // Get last (4th) octet and create list of IP addresses
        String startIpString = startIp.substring(startIp.lastIndexOf(".") + 1);
        String endIpString = endIp.substring(endIp.lastIndexOf(".") + 1);

        int startIndex = Integer.valueOf(startIpString);
        int endIndex = Integer.valueOf(endIpString);

        if (startIndex > endIndex) {

            throw new InvalidParameterException(String.format("Starting IP address (%s) must be less than or equal to ending IP address (%s).", startIp, endIp));
        }

        // Loop from start of range to end of range
        // Increment using specified increment value
        for (int i = startIndex; i <= endIndex; i = i + increment) {

            // With an increment of 2, .5 to .8 gives .5 and .7; the end address is included only
            // when a step lands on it.
            ipAddresses.add(ipSubString1 + i);
        }

        return ipAddresses;
    }

    /**
     * Returns a list of the submitted valid mac addresses.
     */
    private List<String> macAddressesToList(String macAddressesString) {

        List<String> macAddressList = new ArrayList<String>();

        if ((macAddressesString != null) && (!macAddressesString.trim().isEmpty())) {

            // Whitespace is removed but case is kept. One invalid entry rejects the whole list,
            // and duplicates are not removed.
            String updatedFields = macAddressesString.replaceAll("\\s+", "");
            String[] macAddressArray = updatedFields.split(",");

            // Validate each value and save/use the value if valid
            for (String macAddressString : macAddressArray) {

                if (!NetworkUtils.macAddressIsValid(macAddressString)) {

                    throw new InvalidParameterException(String.format("Invalid MAC address format: %s", macAddressString));
                }
                macAddressList.add(macAddressString);
            }
        }

        return macAddressList;
    }

    /**
     * Class helper for validating IP address and calculating the range of IP addresses
     */
    private static class IP4Address {

        // Fields
        private int ip;
        private int prefix;
        /**
         * Network and broadcast are derived from the gateway, not from ip, so the ip is only
         * accepted when it lies inside the gateway's network.
         */
        private int mask;
        private int gateway;
        private int network;
        private int broadcast;

        // Constructors
        /**
         * Takes a string representation of IP address, an int for the number of network bits, and a string representation for the gateway.
         */
        public IP4Address(String ipAddress, int prefixValue, String gatewayAddress) {

            // Convert the address strings to integers
            int ip = ipStringToInt(ipAddress);
            setFields(ip, prefixValue, gatewayAddress);
        }

        /**
         * Takes an int representation of the IP address, the prefix, and a string representation for the gateway.
         */
        private IP4Address(int ipValue, int prefixValue, String gatewayAddress) {

            setFields(ipValue, prefixValue, gatewayAddress);
        }

        /**
         * Returns an IP4Address object representing the next valid address.
         * If the IP object cannot be created, returns null.
         */
        public IP4Address nextIP(int increment) {

            IP4Address result = null;

            try {

                // Returns null when the stepped address falls outside the gateway's network.
                // Unlike nextHostIP, this does not skip network, broadcast or gateway addresses.
                result = new IP4Address(this.ip + increment, this.prefix, this.getGatewayIP());
            } catch (Exception e) {

                result = null;
            }

            return result;
        }

        /**
         * Returns an IP4Address object representing the next valid host address.
         * If the IP object cannot be created, returns null.
         * Recursively searches until it finds the next host address.
         */
        public IP4Address nextHostIP(int increment) {

            IP4Address result = null;

            try {

                // The constructor throws once the stepped address leaves the gateway's network,
                // and that exception becomes a null result.
                result = new IP4Address(this.ip + increment, this.prefix, this.getGatewayIP());
                // Recursion only continues past network, broadcast and gateway addresses. Each
                // network has at most three of these, so the depth stays small before a host
                // address is found or the network is left.
                if (!result.isHostAddress()) {                    
                    
                    result = result.nextHostIP(increment);
                }
            } catch (Exception e) {

                result = null;
            }

            return result;
        }

        /**
         * Returns true if the ip address is not the network, broadcast or gateway address.
         */
        public boolean isHostAddress() {

            // The gateway is excluded, so the gateway address is never handed out as a device's
            // static IP.
            return !(isNetworkAddress() || isBroadcastAddress() || isGatewayAddress());
        }

        /**
         * Returns true if the network address equals the ip address.
         */
        public boolean isNetworkAddress() {

            return (this.ip == this.network);
        }

        /**
         * Returns true if the broadcast address equals the ip address.
         */
        public boolean isBroadcastAddress() {

            return (this.ip == this.broadcast);
        }

        /**
         * Returns true if the gateway address equals the ip address.
         */
        public boolean isGatewayAddress() {

            return (this.ip == this.gateway);
        }

        /**
         * Returns the ip address as a string.
         */
        public String getIP() {

            return getIPAsString(this.ip);
        }

        /**
         * Returns the network address as a string.
         */
        public String getNetworkIP() {

            return getIPAsString(this.network);
        }

        /**
         * Returns the broadcast address as a string.
         */
        public String getBroadcastIP() {

            return getIPAsString(this.broadcast);
        }

        /**
         * Returns the gateway address as a string.
         */
        public String getGatewayIP() {

            return getIPAsString(this.gateway);
        }

        // Methods
        /**
         * Validates and sets the values of the private fields.
         */
        private void setFields(int ipValue, int prefixValue, String gatewayAddress) {

            this.ip = ipValue;
            this.prefix = prefixValue;
            // The prefix is validated before the mask is built. Java takes an int shift distance
            // modulo 32, so prefix 0 would give 0xffffffff << 32 == 0xffffffff, a full mask
            // instead of an empty one.
            validatePrefix();

            // Convert the address strings to integers
            this.gateway = ipStringToInt(gatewayAddress);

            // Set the internal fields
            setMask();
            // Both calls read the gateway and mask set above, so they must run after them.
            // validateIP then needs network and mask, so it runs last.
            setNetwork();
            setBroadcast();

            // Validate the given ip address value
            validateIP();
        }

        /**
         * Returns a string representation of the IP address.
         */
        private String getIPAsString(int ipValue) {

            StringBuilder sb = new StringBuilder();
            // Octet 3 is the most significant, so the loop emits the dotted parts from first to
            // last.
            for (int i = 3; i >= 0; --i) {

                sb.append(getOctet(ipValue, i));
                if (i != 0) {

                    sb.append(".");
                }
            }

            return sb.toString();
        }

        /**
         * Given an integer representing the IP address (ie. 32 bits long).
         * Given an integer representing the specific octet (0 through 3) of an address you want to retrieve.
         * Returns an int that represents only the requested octet.
         */
        private int getOctet(int ipValue, int octet) {

            if (octet < 0 || octet >= 4) {

                throw new IndexOutOfBoundsException();
            }

            // Multiplication binds tighter than >>, so this shifts right by octet * 8. The & 0xFF
            // removes the sign bits that the arithmetic shift carries in for negative values.
            return (ipValue >> octet * 8) & 0xFF;
        }

        /**
         * Sets the network mask.
         */
        private void setMask() {

            this.mask = 0xffffffff << (32 - this.prefix);
        }

        /**
         * Sets the network address.
         */
        private void setNetwork() {

            this.network = (this.gateway & this.mask);
        }

        /**
         * Sets the broadcast address.
         */
        private void setBroadcast() {

            // For the same gateway and prefix, the broadcast is 192.168.1.255.
            this.broadcast = (this.gateway | ~this.mask);
        }

        /**
         * Takes a string representation of an ip address.
         * Returns an int representing the input address.
         */
        private int ipStringToInt(String addr) {

            String[] addrArray = addr.split("\\.");

            // Validate IP address
            if ((addrArray.length != 4) || (!NetworkUtils.ipAddressIsValid(addr))) {

                throw new InvalidParameterException(String.format("Invalid IP address: %s", addr));
            }

            // Pack the four octets into a single int
            return (Integer.parseInt(addrArray[0], 10) << 24 & ~0xffffff)
                    | (Integer.parseInt(addrArray[1], 10) << 16 & 0xff0000)
                    | (Integer.parseInt(addrArray[2], 10) << 8 & 0xff00)
                    | (Integer.parseInt(addrArray[3], 10) & 0xff);
        }

        /**
         * Validates the prefix.
         */
        private void validatePrefix() {

            // Prefix 32 makes network, broadcast and gateway the same address, and prefix 31
            // leaves only the network and broadcast addresses. Neither prefix leaves any address
            // that isHostAddress accepts.
            if ((this.prefix < 1) || (this.prefix > 32)) {

                throw new InvalidParameterException(String.format("Invalid network prefix (%d).  Must specify a value between 1 and 32 inclusive.", this.prefix));
            }
        }

        /**
         * Validates whether the IP address is valid based on the given prefix and gateway address.
         */
        private void validateIP() {

            int ipNetwork = this.network;
            int netmask = this.mask;
            int ipToTest = this.ip;

            // Check if ipAddress is in network range
            if ((ipNetwork & netmask) != (ipToTest & netmask)) {

                throw new InvalidParameterException(String.format("Invalid IP address (%s) for given prefix (%d) and gateway (%s).", getIP(), this.prefix, getGatewayIP()));
            }
        }
    }
}
