/*
 * Runs one hardware update job on its own job thread and picks the work from the job's protocol
 * field. "GDP" configures a unit found by MAC address. "IP-SCAN" adds a unit reached by IP
 * address. A blank protocol updates, reboots or resets the device stored under the job's id, or
 * adds the template's unit when no id is set. Each path turns the template into connection
 * settings, builds an HTTP DAO from them, calls the hardware, then mirrors results into the device
 * record. Device id, snapshots and connection info are saved on the job as steps finish, with
 * checkInterrupted between hardware steps.
 */
package com.fendenex.environet.evo.jobbatch.hardwareupdatejob.svc;

import com.fendenex.common.DeviceModel;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.common.data.dto.BaseConnectionInfoDto;
import com.fendenex.environet.evo.common.data.dto.BaseSystemConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.HardwareGdpDao;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.jaxrs.entity.ApiGetResponse;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpConfigureReply;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpConfigureRequest;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.hardware.svc.HardwareStatus;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThreadException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * The instance fields are shared across the helper methods and are filled in by doRun before any
 * helper reads them, so helpers assume that order and are not meant to be called on their own.
 */
public class HardwareUpdateJobThread extends JobThread {

    /**
     * Timings for polling after a partial reset, in milliseconds: wait 15 s first, then retry
     * every 5 s until 60 s have passed (see getHardwareAfterReset).
     */
    private static final int RESET_INITIAL_WAIT_INTERVAL = 15000;
    private static final int RESET_WAIT_INTERVAL = 5000;
    private static final int RESET_TIMEOUT = 60000;
    /**
     * DHCP-on timings in milliseconds. All three are used after a GDP init with DHCP on. The 5 s
     * retry interval and 60 s limit also drive getEthernetAfterDhcpTurnOn when DHCP is switched on
     * over HTTP.
     */
    private static final int GDP_DHCP_ON_INITIAL_WAIT_INTERVAL = 5000;
    private static final int GDP_DHCP_ON_WAIT_INTERVAL = 5000;
    private static final int GDP_DHCP_ON_TIMEOUT = 60000;
    /**
     * Shortest SNMP v3 auth or privacy password accepted by validateSnmpV3ConfigOnHardwareUpdate.
     * A 7-character password is rejected and an 8-character one passes.
     */
    private static final int SNMP_V3_MIN_PASSWORD_LENGTH = 8;

    /**
     * Passed to every DeviceService and HardwareService call so that all record reads and writes
     * of this job share one context object.
     */
    private EvoContext context = new EvoContext();
    /**
     * Null until a doRun branch builds it. It is replaced after each HTTP, network or DHCP change
     * so that later calls reach the unit with its new address, ports or protocol. Any helper that
     * uses it must run after it is assigned.
     */
    private HardwareHttpDao hardwareHttpDao = null;
    /**
     * Used only by initializeNetworkSettings to send the GDP configure request. The HTTP DAO
     * handles everything else.
     */
    private HardwareGdpDao hardwareGdpDao = new HardwareGdpDao();
    private final HardwareService hardwareService;
    private final DeviceService deviceService;
    private final HardwareUpdateJobDetailsService jobDetailsService;
    private final HardwareUpdateJob hardwareUpdateJob;
    private final Hardware hardwareTemplate;
    /**
     * Changed in place by applyTemplateChangesToDevice after each connection change. A DAO rebuilt
     * from it then uses the settings just applied.
     */
    private Hardware hardwareWithConnectionSettings = null;  // connection settings used to talk to the hardware
    /**
     * Set by setPrimaryAdminHttpUser. Its name and password create the admin account, and its name
     * appears in validateAdminLogin's errors, so it must be set before either runs.
     */
    private Device.DeviceHttpConfig.DeviceHttpUser primaryAdminUser = null;
    /**
     * Resolved once in doRun and set to REPLACE when the job value does not match a mode. The
     * email and user helpers look the raw value up again, and there an unmatched value falls into
     * their reconcile branch.
     */
    private DeviceService.BatchUpdateListMode batchUpdateListMode = null;
    /**
     * True only when the template's DHCP flag differs from the stored device's, as decided by
     * setIsDhcpUpdate. The flag steers validation, which network fields are sent, and whether DHCP
     * is toggled at the end.
     */
    private boolean isDhcpUpdate = false;


    /**
     * Services come from the Spring context. The job is read back through getJob and cast, so it
     * must be the HardwareUpdateJob passed in, and the template reference stays fixed for the life
     * of the thread.
     */
    public HardwareUpdateJobThread(HardwareUpdateJob job, ApplicationContext applicationContext) {
        super(job, true, applicationContext);
        hardwareService = applicationContext.getBean(HardwareService.class);
        deviceService = applicationContext.getBean(DeviceService.class);
        jobDetailsService = applicationContext.getBean(HardwareUpdateJobDetailsService.class);
        hardwareUpdateJob = (HardwareUpdateJob) getJob();
        hardwareTemplate = hardwareUpdateJob.getHardwareTemplate();
    }

    /**
     * Dispatches on the job protocol, compared case-insensitively. Any value other than GDP,
     * IP-SCAN or blank raises HardwareException. Each branch sets its success message before doing
     * the work, so the message names the chosen operation.
     */
    @Override
    protected void doRun() throws InterruptedException  {

        // Checked first because every branch below reads the template.
        if(hardwareTemplate == null) {
            throw new JobThreadException("Hardware template was not set.");
        }

        // A missing or unmatched mode becomes REPLACE. For example, an unrecognised string such as
        // "merge" still yields REPLACE here.
        batchUpdateListMode = DeviceService.BatchUpdateListMode.lookup(hardwareUpdateJob.getBatchUpdateListMode());
        if(batchUpdateListMode == null) {
            batchUpdateListMode = DeviceService.BatchUpdateListMode.REPLACE;
        }

        String jobLabel = String.format("Running hardware update job (%s)", hardwareUpdateJob.getUniqueId());

        // Initialize new hardware
        if("GDP".equalsIgnoreCase(hardwareUpdateJob.getProtocol())) {

            // The GDP path reads the network config without a null check, so GDP templates must
            // carry one. A null dhcpOn means no DHCP change was requested.
            Boolean dhcpOn = hardwareTemplate.getNetworkConfig().getDhcpOn();

            // Determine success message from operation to be done
            if(hardwareUpdateJob.isUseIPv6() && dhcpOn != null) {
                // Two inputs give four messages. IPv6 with dhcpOn=true gives "DHCP enabled, admin
                // created, hardware added." IPv4 with dhcpOn=false gives "DHCP disabled. Add by IP
                // address scan.", because only the IPv6 branch of initializeHardware goes on to
                // create the admin and the device.
                String operation = String.format("DHCP %s",dhcpOn? "enabled" : "disabled");
                setSuccessMessage(operation +  ", admin created, hardware added.");
            } else if(hardwareUpdateJob.isUseIPv6()) {
                setSuccessMessage("IPv4 address assigned, admin created, hardware added.");
            } else if (dhcpOn != null) {
                String operation = String.format("DHCP %s.",dhcpOn? "enabled" : "disabled");
                setSuccessMessage(operation + " Add by IP address scan.");
            } else {
                setSuccessMessage("IPv4 address assigned. Add by IP address scan.");
            }

            EvoLogger.info(String.format("%s after GDP scan...", jobLabel));

            // In IPv6 mode only ...
            if(hardwareUpdateJob.isUseIPv6()) {
                // Only IPv6 jobs create an admin here. The primary admin is resolved only then,
                // and if no template user is flagged, the first enabled admin is promoted.
                setPrimaryAdminHttpUser(hardwareTemplate, true); // determines the primary admin user
            }

            // copy relevant connection settings from template to hardware object
            hardwareWithConnectionSettings = deviceService.convertToHardware(hardwareTemplate);

            // Defaults are filled on the converted copy here, while the IP-SCAN branch fills them
            // on the template before converting.
            hardwareService.setDefaultHttpSnmpConnectionSettingsIfMissing(hardwareWithConnectionSettings);

            // InvalidParameterException from either check is rewrapped so the job reports its
            // message. The primary admin is required only for IPv6 because that is the only case
            // that creates it.
            try {
                hardwareService.validateAllHttpNetworkConnectionSettingsExist(hardwareWithConnectionSettings, true);
                if(hardwareUpdateJob.isUseIPv6()) {
                    hardwareService.validatePrimaryAdminExists(hardwareWithConnectionSettings);
                }
            } catch (InvalidParameterException ex) {
                throw new JobThreadException(ex.getMessage());
            }

            // Network settings come from the template. For IPv6 jobs the admin credentials come
            // from primaryAdminUser.
            initializeHardware(); // hardwareTemplate passed in users template info (admin name/password/ip settings)
        }

        // Add hardware by IP address only
        else if ("IP-SCAN".equalsIgnoreCase(hardwareUpdateJob.getProtocol())) {

            setSuccessMessage("Hardware added.");

            EvoLogger.info(String.format("%s after IP scan...", jobLabel));

            // The admin is resolved on the template before conversion, so any promoted flags are
            // already set when the connection copy is made.
            setPrimaryAdminHttpUser(hardwareTemplate, true); // determines the primary admin user

            hardwareService.setDefaultHttpSnmpConnectionSettingsIfMissing(hardwareTemplate);

            // copy relevant connection settings from template to hardware object
            hardwareWithConnectionSettings = deviceService.convertToHardware(hardwareTemplate);

            try {
                hardwareService.validateAllHttpNetworkConnectionSettingsExist(hardwareWithConnectionSettings, false);
            } catch (InvalidParameterException ex) {
                throw new JobThreadException(ex.getMessage());
            }

            // Built without the IPv6 flag, so this path reaches the unit at the IP address in the
            // template.
            hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);

            addDeviceFromIpScan(); // hardwareTemplate passed in users template info (http connection settings)
        }

        else if (hardwareUpdateJob.getProtocol()==null || hardwareUpdateJob.getProtocol().trim().isEmpty()) {

            // Stays false on the existing-device path. That tells setPrimaryAdminHttpUser not to
            // promote any user in the stored record.
            boolean isAddingHardware = false; // assume not adding hardware (not a valid IP Scan job only)

            // Update (or reset / reboot) existing hardware
            if(hardwareUpdateJob.getDeviceId() != null) {

                // Get device and validate id
                Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

                // An id with no matching record ends the job before any hardware call.
                if(device == null) {
                    throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
                }

                // copy relevant connection settings from device object to hardware object
                hardwareWithConnectionSettings = deviceService.convertToHardware(device);

                // now use hardwareWithConnectionSettings, created from device
                hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);

                // Only a user already flagged as primary admin in the stored device is taken. No
                // user is promoted, so primaryAdminUser may stay null here.
                setPrimaryAdminHttpUser(hardwareWithConnectionSettings, isAddingHardware);

                // Must run before validateHardwareUpdate and updateHardwareConnectionSettings,
                // both of which branch on isDhcpUpdate.
                setIsDhcpUpdate();

                // Capture Hardware snapshot before making any changes from scan results
                updateJobWithHardwareSnapshot();
            }

            // hardware was template passed in to add hardware by IP Scan (and is not yet in Device table)
            else {

                // Reached only with a blank protocol and no device id, so the unit is added from
                // the template the same way as IP-SCAN.
                isAddingHardware = true; //  adding hardware (add by IP Scan job only)

                setPrimaryAdminHttpUser(hardwareTemplate, isAddingHardware);

                // Defaults are filled on the template before conversion, matching the IP-SCAN
                // branch, so the copy inherits them.
                hardwareService.setDefaultHttpSnmpConnectionSettingsIfMissing(hardwareTemplate);

                // copy relevant connection settings from template to hardware object
                hardwareWithConnectionSettings = deviceService.convertToHardware(hardwareTemplate);

                // now use hardwareWithConnectionSettings, created from template
                hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
            }

            // The same check serves both sub-branches once hardwareWithConnectionSettings and the
            // DAO exist.
            try {
                hardwareService.validateAllHttpNetworkConnectionSettingsExist(hardwareWithConnectionSettings, false);
            } catch (InvalidParameterException ex) {
                throw new JobThreadException(ex.getMessage());
            }

            // The template status picks the operation. A null lookup means update (or add).
            // REBOOT, FULL_RESET and PARTIAL_RESET each have a branch, and any other matched
            // status raises below.
            HardwareStatus hardwareStatus = HardwareStatus.lookup(hardwareTemplate.getHardwareStatus());

            // Update hardware
            if(hardwareStatus == null) {
                // isAddingHardware is true only when no device id was given. An add ignores every
                // status except null.
                if(isAddingHardware) {
                    EvoLogger.info(String.format("%s to add hardware...", jobLabel));
                    setSuccessMessage("Hardware added.");

                    addDeviceFromIpScan(); // hardwareTemplate passed in users template info (http connection settings)
                } else {
                    EvoLogger.info(String.format("%s to update hardware...", jobLabel));

                    // check if hardware model and firmware version only allows updating device properties, hostname and password not allowed
                    if(isDeviceOnlyUpdateAllowed()) {

                        // Only device-only fields (name, chain, protocol to use) are updated, and only when chain is set
                        if(hardwareTemplate.getChain() != null) {
                            // Device-only mode is chosen by isDeviceOnlyUpdateAllowed for low or
                            // unreadable firmware. Only record fields change. A chain is required,
                            // otherwise the job fails rather than silently skipping the hardware
                            // fields.
                            setSuccessMessage("Chain updated. Other updates not supported for this firmware version.");
                            // The snapshot is retaken just before the record fields change, so it
                            // holds the record as it was immediately before this step.
                            updateJobWithHardwareSnapshot();
                            checkInterrupted();
                            updateDeviceOnlyFields();
                        } else {
                            throw new JobThreadException("Hardware update not supported for this firmware version.");
                        }
                    }
                    else {

                        // Validation runs fully before updateHardware sends anything, so a
                        // rejected template leaves both hardware and record untouched.
                        try {
                            validateHardwareUpdate("update");
                        } catch(HardwareException | InvalidParameterException ex) {
                            throw new JobThreadException(ex.getMessage(), ex);
                        }

                        updateHardware(); // hardwareTemplate passed in users template info (device settings and connection settings)
                    }
                }
            }
            // hard reboot
            else if (hardwareStatus == HardwareStatus.REBOOT) {
                setSuccessMessage("Hardware rebooted.");

                EvoLogger.info(String.format("%s to reboot hardware...", jobLabel));

                // Reboot uses the same validation as update, including the model, firmware and MAC
                // checks.
                try {
                    validateHardwareUpdate("reboot");
                } catch(HardwareException | InvalidParameterException ex) {
                    throw new JobThreadException(ex.getMessage(), ex);
                }

                // Make call to rebooter
                try {
                    // Exceptions are turned into a user message by HardwareService. The finally
                    // block records the DAO's connection info whether the reboot succeeded or
                    // failed.
                    hardwareHttpDao.reboot();
                } catch (Exception ex) {
                    String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, false, ex, "while rebooting the hardware");
                    throw new JobThreadException(errorMessage, ex);
                } finally {
                    hardwareService.updateDeviceConnectionInfo(hardwareUpdateJob.getDeviceId(), hardwareHttpDao, context);
                }
            }
            // full reset (permanently delete reset hardware from database)
            else if (hardwareStatus == HardwareStatus.FULL_RESET) {
                setSuccessMessage("Hardware fully reset.");

                EvoLogger.info(String.format("%s to fully reset hardware...", jobLabel));

                try {
                    validateHardwareUpdate("full reset");
                } catch(HardwareException | InvalidParameterException ex) {
                    throw new JobThreadException(ex.getMessage(), ex);
                }

                // Make call to reset
                try {
                    // If the reset throws, the job stops here and the device record is kept.
                    // deleteDevice below runs only after a successful reset call.
                    hardwareHttpDao.fullHardwareReset();
                } catch (Exception ex) {
                    String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, false, ex, "while resetting the hardware");
                    throw new JobThreadException(errorMessage, ex);
                } finally {
                    hardwareService.updateDeviceConnectionInfo(hardwareUpdateJob.getDeviceId(), hardwareHttpDao, context);
                }

                // Permanently delete the device
                deviceService.deleteDevice(hardwareUpdateJob.getDeviceId(), context);
            }
            // partial reset (set all properties back to defaults, except network config and user accounts)
            else if (hardwareStatus == HardwareStatus.PARTIAL_RESET) {
                setSuccessMessage("All settings reset, except network config and user accounts.");

                EvoLogger.info(String.format("%s to partially reset hardware...", jobLabel));

                try {
                    validateHardwareUpdate("partial reset");
                } catch(HardwareException | InvalidParameterException ex) {
                    throw new JobThreadException(ex.getMessage(), ex);
                }

                // Connection info, polling and the record update are handled inside
                // partiallyResetHardware.
                partiallyResetHardware();

            } else {
                // Reached only for a status that matched the lookup but has no branch.
                throw new JobThreadException(String.format("Invalid hardware status: %s", hardwareStatus.name()));
            }
        } else {
            // HardwareException rather than JobThreadException marks a protocol value outside the
            // three handled forms.
            throw new HardwareException("Invalid protocol: " + hardwareUpdateJob.getProtocol());
        }
    }

    /**
     * Null or empty ids are not stored.
     */
    private void updateJobWithDeviceId(String deviceId) {

        // Set the device id in job
        if(deviceId != null && !deviceId.isEmpty()) {
            // Saved at once so the job record points at the new device even if a later step fails.
            hardwareUpdateJob.setDeviceId(deviceId);

            jobDetailsService.updateJobDetails(hardwareUpdateJob);
        }
    }

    /**
     * Re-reads the device from the database on every call. The snapshot therefore shows the record
     * at that moment, before changes on update paths and after creation on add paths.
     */
    private void updateJobWithHardwareSnapshot() {

        Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

        if(device == null) {
            throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
        }

        // The stored snapshot uses the same Hardware shape as the template, so the two can be
        // compared field by field.
        Hardware hardwareSnapshot = deviceService.convertToHardware(device);

        hardwareUpdateJob.setHardwareSnapshot(hardwareSnapshot);

        jobDetailsService.updateJobDetails(hardwareUpdateJob);
    }
    /**
     * GDP init. It finds the unit by MAC, refuses units reporting not configurable or whose target
     * IP is already stored, and sends the configure request. IPv4 jobs stop there. IPv6 jobs go on
     * to verify the network result, create the admin, create the device and refresh it from the
     * hardware.
     */
    private void initializeHardware() throws InterruptedException {

        Device.DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();
        String macAddress = networkConfig.getMacAddress();
        Hardware gdpScanHardware = null;

        try {
            // IPv6 jobs address the unit through an address derived from its MAC, and IPv4 jobs
            // through the job's broadcast list (see getGdpAddrList). Any failure is reported as a
            // connection error.
            gdpScanHardware = hardwareService.getGdpHardware(macAddress, getGdpAddrList(macAddress));
        } catch (Exception ex) {
            throw new JobThreadException("Error establishing connection to hardware.", ex);
        }

        // Validate hardware can be configured (is not already configured)
        Boolean configurable = gdpScanHardware.getConfigurable();
        // Only an explicit false blocks the job. A null configurable flag is treated as
        // configurable.
        if(configurable!=null && !configurable) {
            throw new JobThreadException(
                    String.format("Hardware with the MAC address '%s' has already been initialized.", macAddress));
        }

        // Validate IP Address does not already exist in database
        if(deviceService.getIpAddresses().contains(networkConfig.getIpAddress())) {
            // Checked before any configure request is sent, so a duplicate IP is refused without
            // touching the unit.
            throw new JobThreadException(
                    String.format("A device with the IP address '%s' already exists.", networkConfig.getIpAddress()));
        }

        // Configure the hardware with network info
        initializeNetworkSettings();                   // hardwareTemplate passed in users template info (ip settings)

        // The unit may already have new network settings at this point, so cancelling here leaves
        // it configured but not yet recorded.
        checkInterrupted();


        if(hardwareUpdateJob.isUseIPv6()) {

            // The job's IPv6 flag is true on this branch. The DAO is built from the
            // template-derived settings that hold the admin credentials.
            hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings, hardwareUpdateJob.isUseIPv6());
            Hardware hardware = null;
            boolean isDhcpOn = false;

            // Get hardware from mac address (timing out after a few seconds if DHCP address not obtained)
            try {
                // If DHCP on, then get latest hardware after timeout period
                if(networkConfig.getDhcpOn()!=null && networkConfig.getDhcpOn()) {
                    isDhcpOn = true;
                    // With DHCP on, the unit's address is not known in advance, so this polls by
                    // MAC for up to 60 s after a 5 s wait.
                    hardware = getHardwareAfterGdpInitDhcpOn(macAddress);
                }
                // else DHCP off, then simply get latest hardware to verify successful init
                else {
                    // With DHCP off, one lookup is enough to read back the static settings for
                    // verifyNetworkInitialization.
                    hardware = hardwareService.getGdpHardware(macAddress, getGdpAddrList(macAddress));
                }
            } catch (Exception ex) {
                throw new JobThreadException("Lost connection to hardware after initialization.", ex);
            }

            // A null result without an exception is treated the same as a lost connection.
            if(hardware == null) {
                throw new JobThreadException("Lost connection to hardware after initialization.");
            }

            checkInterrupted();

            // Verify if successfully configured
            verifyNetworkInitialization(hardware);

            // Initialize admin user
            try {
                // primaryAdminUser was set in doRun, and validatePrimaryAdminExists has already
                // passed for IPv6, so the credentials are expected here.
                hardwareHttpDao.initAdminUser(primaryAdminUser.getUserName(), primaryAdminUser.getPassword());
            } catch (Exception ex) {
                String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while initializing the admin user");
                throw new JobThreadException(errorMessage, ex);
            }

            // The admin account now exists on the unit while no device record does yet, so
            // cancelling here leaves an initialized unit that is not recorded.
            checkInterrupted();

            // Create the device
            Hardware retrievedHardware = deviceService.convertToHardware(hardwareTemplate);

            // Set ip address of retrieved hardware only if dhcp turned on and new ip retrieved
            if(isDhcpOn) {
                // Only DHCP changes the address. For a static init the template IP was just
                // verified, so the template value is kept.
                retrievedHardware.getNetworkConfig().setIpAddress(hardware.getNetworkConfig().getIpAddress());
            }

            // Marks the record as backed by a unit that has actually been reached.
            retrievedHardware.setHardwareFound(true);

            // Default name is derived from the mac address
            retrievedHardware.setName(createDefaultDeviceNameFromMacAddress(macAddress));

            // set model returned from hardware
            retrievedHardware.setModel(hardware.getModel());  // set after init

            // Defaults are filled only after the model has been copied onto this object.
            hardwareService.setDefaultHttpSnmpConnectionSettingsIfMissing(retrievedHardware); // set after init

            // The device is created in the HARDWARE_USER permission group, the same group used by
            // the IP-scan add path.
            Device device = deviceService.createDevice(retrievedHardware, DeviceService.PermissionGroup.HARDWARE_USER, context);

            // Update job to include device id
            updateJobWithDeviceId(device.getId());

            // Hardware is now initialized with network settings and admin user; retrieve full details
            // using the settings of the created device
            Hardware hardwareFromDevice = deviceService.convertToHardware(device);

            // The DAO is rebuilt from the created device, so later calls use the stored settings,
            // including any DHCP address.
            hardwareHttpDao = new HardwareHttpDao(hardwareFromDevice, hardwareUpdateJob.isUseIPv6());
            try {
                // Pulls full values from the unit and writes them into the new device. A failure
                // here leaves the device created and its id saved on the job.
                hardwareService.getIpScanHardwareAndUpdateDevice(hardwareFromDevice, hardwareHttpDao, context);
            } catch (Exception ex) {
                String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while getting latest hardware info after initialization");
                throw new JobThreadException(errorMessage, ex);
            }

            // Capture Hardware snapshot after initialization
            updateJobWithHardwareSnapshot();

        }
    }

    /**
     * IPv6 returns a one-element list holding the address NetworkUtils derives from the MAC. IPv4
     * returns the job's broadcast list unchanged.
     */
    private List<String> getGdpAddrList(String macAddress) {
        List<String> gdpAddrList = null;

        if(hardwareUpdateJob.isUseIPv6()) {
            gdpAddrList = new ArrayList<>();
            gdpAddrList.add(NetworkUtils.getIPv6FromMacAddress(macAddress));
        } else {
            gdpAddrList = hardwareUpdateJob.getBroadcastIps();
        }

        return gdpAddrList;
    }

    /**
     * Takes everything from index 9 onward. For a colon-separated MAC such as "aa:bb:cc:dd:ee:ff"
     * that gives "dd:ee:ff", the last three octets. An input shorter than 9 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String createDefaultDeviceNameFromMacAddress(String macAddress) {
        return macAddress.substring(9);
    }

    /**
     * Builds the GDP configure request from the template's network config and sends it to the MAC
     * over the job's broadcast list and IPv6 flag.
     */
    private void initializeNetworkSettings() throws InterruptedException {

        Device.DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();
        String macAddress = networkConfig.getMacAddress();
        String errorMessage = String.format("Network configuration failed for hardware at mac address (%s).", macAddress);

        GdpConfigureRequest configureRequest = new GdpConfigureRequest();
        // A null DHCP flag is sent as false, so a template without a DHCP choice configures a
        // static address.
        configureRequest.setDhcpOn(networkConfig.getDhcpOn() != null ? networkConfig.getDhcpOn() : false);
        configureRequest.setHostName(networkConfig.getHostName());
        configureRequest.setIp4GW(networkConfig.getIpGateway());
        configureRequest.setStaticAddress(networkConfig.getIpAddress());
        configureRequest.setStaticPrefix(networkConfig.getNetworkPrefix());

        GdpConfigureReply reply = null;

        try {
            // Any send failure becomes a JobThreadException that carries the original message
            // after "Reason:".
            reply = hardwareGdpDao.sendConfigRequest(macAddress, hardwareUpdateJob.getBroadcastIps(), hardwareUpdateJob.isUseIPv6(), configureRequest);
        } catch (Exception ex) {
            throw new JobThreadException(String.format("%s Reason: %s", errorMessage, ex.getMessage()), ex);
        }
        if (reply == null) {
            // A missing reply is only logged, not treated as a failure
            EvoLogger.warning(String.format("No reply received for GDP configure request to mac %s (broadcast %s): %s",
                                            macAddress, String.valueOf(hardwareUpdateJob.getBroadcastIps()), configureRequest.toString()));
        } else if (reply.getRetCode() == null) {
            // Return code 0 means success. A null code, or any other value such as 3, fails with
            // "error code (3) returned".
            throw new JobThreadException(String.format("%s Reason: no return code from hardware.", errorMessage));
        } else if (reply.getRetCode() != 0) {
            throw new JobThreadException(String.format("%s Reason: error code (%s) returned.", errorMessage, reply.getRetCode()));
        }
    }



    /**
     * Compares the template with what the unit reports after init. The checks form an else-if
     * chain, so only the first applicable one runs: DHCP state, then DHCP address obtained, then
     * static IP, then prefix, then gateway.
     */
    private void verifyNetworkInitialization(Hardware hardware) {

        Device.DeviceNetworkConfig templateNetworkConfig = hardwareTemplate.getNetworkConfig();
        String macAddress = templateNetworkConfig.getMacAddress();
        Device.DeviceNetworkConfig retrievedNetworkConfig = hardware.getNetworkConfig();
        String errorMessage = String.format("Network configuration failed for hardware at mac address (%s).", macAddress);
        String reason = null;

        // Verify dhcp settings
        if(templateNetworkConfig.getDhcpOn() != null && !templateNetworkConfig.getDhcpOn().equals(retrievedNetworkConfig.getDhcpOn())) {

            // Runs when the template names a DHCP state and the unit reports a different one or
            // none. For example, template true with a reported false gives "Attempt to enable DHCP
            // failed."
            reason = String.format( "Attempt to %s DHCP failed.", templateNetworkConfig.getDhcpOn() ? "enable" : "disable" );

        } else if(templateNetworkConfig.getDhcpOn() != null && templateNetworkConfig.getDhcpOn()) {

            // For a dhcp init, if the hardware could not retrieve its assigned IP address, the hardware should have its default 192.168.123.123 ip address
            if(retrievedNetworkConfig.getIpAddress() == null || retrievedNetworkConfig.getIpAddress().trim().isEmpty()
                    || retrievedNetworkConfig.getIpAddress().equals("192.168.123.123")){

                // A blank address, or the fallback address the check compares against, means the
                // DHCP server did not answer in time.
                reason =  "Hardware did not obtain an IP address from the DHCP server.";
            }

        } else if (templateNetworkConfig.getIpAddress() != null) {

            if(!templateNetworkConfig.getIpAddress().equals(retrievedNetworkConfig.getIpAddress())) {

                // Reached only when DHCP is off or unset and a template IP exists. The prefix and
                // gateway branches are then skipped.
                reason =  String.format(
                        "Static IP address assignment failed. Attempted to set the IP address to %s but is reported as %s.",
                        templateNetworkConfig.getIpAddress(), retrievedNetworkConfig.getIpAddress());
            }

        } else if(templateNetworkConfig.getNetworkPrefix() != null) {

            if(!templateNetworkConfig.getNetworkPrefix().equals(retrievedNetworkConfig.getNetworkPrefix())) {

                reason =  String.format(
                        "Static IP prefix assignment failed. Attempted to set the IP prefix to %d but is reported as %d.",
                        templateNetworkConfig.getNetworkPrefix(), retrievedNetworkConfig.getNetworkPrefix());
            }

        } else if(templateNetworkConfig.getIpGateway() != null) {

            if(!templateNetworkConfig.getIpGateway().equals(retrievedNetworkConfig.getIpGateway())) {

                reason =  String.format(
                        "IPv4 gateway assignment failed. Attempted to set the IPv4 gateway to %s but is reported as %s.",
                        templateNetworkConfig.getIpGateway(), retrievedNetworkConfig.getIpGateway());
            }
        }

        // If error detected, log and exception thrown
        if(reason != null) {
            // The warning logs the MAC context, while the exception carries only the reason shown
            // to the user.
            EvoLogger.warning(String.format("%s Reason: %s", errorMessage, reason));
            throw new JobThreadException(reason);
        }
    }

    /**
     * Adds a unit reached by IP. It checks the IP is not stored, discovers the unit without admin
     * login, checks model and firmware, makes sure an admin account exists and re-reads with it
     * (except on the listed models), then creates the device from a connection-only copy overlaid
     * with scanned values.
     */
    private void addDeviceFromIpScan() throws InterruptedException {

        // Validate IP Address does not already exist in database
        validateNewIpAddress(hardwareWithConnectionSettings.getNetworkConfig().getIpAddress(), null);

        // Get default value configs from hardware
        Hardware scanResultsHardware = null;

        try {
            // The first read uses the connection settings without admin credentials, so it only
            // gathers discovery values such as model and firmware.
            scanResultsHardware = hardwareService.getIpScanHardwareDiscovery(hardwareWithConnectionSettings, hardwareHttpDao);
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, false, ex);
            throw new JobThreadException(errorMessage, ex);
        }

        // With false, a failed connection is reported as "Error establishing connection". A
        // successful one still has to log in as admin.
        validateScanResults(scanResultsHardware, false);

        checkInterrupted();

        // Verify model/version can be supported
        if(!hardwareService.isValidIpScanModelAndFirmwareVersion(scanResultsHardware)) {
            // Model and firmware are checked before any account is created, so unsupported units
            // stay untouched.
            throw new JobThreadException(
                    String.format("Unsupported firmware version (%s) for model (%s).", scanResultsHardware.getFirmwareVersion(), scanResultsHardware.getModel()));
        }

        // The scanned model is copied onto the connection settings before the admin check and
        // before any later DAO rebuild.
        hardwareWithConnectionSettings.setModel(scanResultsHardware.getModel());

        try {
            hardwareService.validatePrimaryAdminExists(hardwareWithConnectionSettings);
        } catch (InvalidParameterException ex) {
            throw new JobThreadException(ex.getMessage());
        }

        // Create primary admin user (if necessary)
        DeviceModel deviceModel = null;
        // Defaults to creating the admin and re-reading with it. The listed models switch both
        // off, so for them scanResultsHardware stays the discovery result.
        boolean addPrimaryAdmin = true;
        if((deviceModel = DeviceModel.lookup(scanResultsHardware.getModel())) != null) {
            switch(deviceModel) {
                case GEIST_R_SERIES_V3:
                case GEIST_WATCHDOG_1000:
                case GEIST_WATCHDOG_1200:
                case GEIST_WATCHDOG_1250:
                case GEIST_WATCHDOG_1400: {
                    addPrimaryAdmin = false;
                    break;
                }
                default:
                    break;
            }
        }

        if(addPrimaryAdmin) {
            // An admin is created only when the hardware reports none. An existing account is used
            // as-is with the template credentials.
            if(!hardwareHttpDao.isAdminExists()) {
                try {
                    hardwareHttpDao.initAdminUser(primaryAdminUser.getUserName(), primaryAdminUser.getPassword());
                    // Need to get original dao without user template
                    hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
                } catch (Exception ex) {
                    String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while initializing the admin account");
                    throw new JobThreadException(errorMessage, ex);
                }

                // The admin account now exists on the unit, so cancelling here leaves it created
                // while no device is recorded.
                checkInterrupted();
            }

            // Get values from hardware using admin credentials
            try {
                // The second read uses the admin login, and its result replaces the discovery
                // values used for the device.
                scanResultsHardware = hardwareService.getIpScanHardwareWithAdmin(hardwareWithConnectionSettings, hardwareHttpDao);
            } catch (Exception ex) {
                String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex);
                throw new JobThreadException(errorMessage, ex);
            }

            // With true, a failure reads "Lost connection to hardware". It also requires the login
            // to be an ADMIN account.
            validateScanResults(scanResultsHardware, true);
            checkInterrupted();
        }

        // Update job with connection info
        updateJobWithConnectionInfo(scanResultsHardware.getConnectionInfo());

        // Connection info has already been saved on the job at this point, so it stays visible
        // even if device creation fails.
        checkInterrupted();


        // Copy of the template with only user and connection info set
        Hardware hardwareTemplateCopy = createHardwareWithConnectionSettingsOnlyFromHardware(hardwareTemplate);

        // Update all other values with values scanned from the hardware
        deviceService.applyTemplateChangesToDevice(hardwareTemplateCopy, scanResultsHardware, DeviceService.BatchUpdateListMode.UPDATE);

        // The MAC comes from the scanned values merged in with UPDATE mode. It is required because
        // the device name is built from it.
        Device.DeviceNetworkConfig deviceNetworkConfig = hardwareTemplateCopy.getNetworkConfig();

        if (deviceNetworkConfig == null || deviceNetworkConfig.getMacAddress() == null || deviceNetworkConfig.getMacAddress().trim().isEmpty()) {
            throw new JobThreadException("Mac address could not be retrieved.");
        }

        hardwareTemplateCopy.setName(createDefaultDeviceNameFromMacAddress(hardwareTemplateCopy.getNetworkConfig().getMacAddress()));

        // The device is created in the HARDWARE_USER permission group, like the GDP path.
        Device device = deviceService.createDevice(hardwareTemplateCopy, DeviceService.PermissionGroup.HARDWARE_USER, context);

        updateJobWithDeviceId(device.getId());

        // Capture Hardware snapshot of the created device
        updateJobWithHardwareSnapshot();
    }

    /**
     * Returns a new Hardware holding only what is needed to reach the unit: HTTP ports, protocol
     * and the primary user, plus SNMP port, read community, version and the v3 read user. Write
     * and trap settings are not copied.
     */
    private Hardware createHardwareWithConnectionSettingsOnlyFromHardware(Hardware hardware) {

        Hardware hardwareWithConnectionSettingsOnly = new Hardware();

        Device.DeviceHttpConfig httpConfig = hardware.getHttpConfig();

        if(httpConfig != null) {
            hardwareWithConnectionSettingsOnly.setHttpConfig(new Device.DeviceHttpConfig());
            Device.DeviceHttpConfig httpConfigCopy = hardwareWithConnectionSettingsOnly.getHttpConfig();
            httpConfigCopy.setHttpPort(httpConfig.getHttpPort());
            httpConfigCopy.setHttpsPort(httpConfig.getHttpsPort());
            httpConfigCopy.setProtocolToUse(httpConfig.getProtocolToUse());

            // The primary user object itself is added to the copy's new list, so both objects
            // share that instance.
            Device.DeviceHttpConfig.DeviceHttpUser primaryUser = Hardware.getPrimaryDeviceHttpUser(hardware);

            if(primaryUser != null) {
                httpConfigCopy.setHttpUsers(new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>());
                httpConfigCopy.getHttpUsers().add(primaryUser);
            }
        }

        // only take the snmp read user
        Device.DeviceSnmpConfig snmpConfig = hardware.getSnmpConfig();

        // Created only when the source has SNMP config. Otherwise the copy has none, and the
        // scanned values supply it.
        if(snmpConfig != null) {
            hardwareWithConnectionSettingsOnly.setSnmpConfig(new Device.DeviceSnmpConfig());
            Device.DeviceSnmpConfig snmpConfigCopy = hardwareWithConnectionSettingsOnly.getSnmpConfig();
            snmpConfigCopy.setPort(snmpConfig.getPort());
            snmpConfigCopy.setReadCommunity(snmpConfig.getReadCommunity());
            snmpConfigCopy.setSnmpVersion(snmpConfig.getSnmpVersion());

            Device.DeviceSnmpConfig.DeviceSnmpV3Config v3ReadUser = snmpConfig.getSnmpV3ReadUser();

            if(v3ReadUser != null) {
                snmpConfigCopy.setSnmpV3ReadUser(new Device.DeviceSnmpConfig.DeviceSnmpV3Config());

                Device.DeviceSnmpConfig.DeviceSnmpV3Config v3ReadUserCopy = snmpConfigCopy.getSnmpV3ReadUser();

                v3ReadUserCopy.setUserName(v3ReadUser.getUserName());
                v3ReadUserCopy.setAuthProtocol(v3ReadUser.getAuthProtocol());
                v3ReadUserCopy.setAuthPassword(v3ReadUser.getAuthPassword());
                v3ReadUserCopy.setPrivacyProtocol(v3ReadUser.getPrivacyProtocol());
                v3ReadUserCopy.setPrivacyPassword(v3ReadUser.getPrivacyPassword());
            }
        }

        return hardwareWithConnectionSettingsOnly;
    }

    /**
     * Sends the partial reset, points the connection settings at the defaults the unit is expected
     * to come back with, polls until it answers, then saves connection info, validates the login
     * and updates the device record.
     */
    private void partiallyResetHardware() throws InterruptedException {

        // Execute partial reset
        try {
            hardwareHttpDao.partialHardwareReset();
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, false, ex, "while resetting the hardware");
            throw new JobThreadException(errorMessage, ex);
        } finally {
            // Runs whether the reset call succeeded or failed, so the record always reflects the
            // latest connection attempt.
            hardwareService.updateDeviceConnectionInfo(hardwareUpdateJob.getDeviceId(), hardwareHttpDao, context);
        }

        // set non-configurable items back to geist defaults - these items remain unchanged on hardware from original settings
        // - ip address / subnet / gateway
        // - user account (admin account username/password and guest password)
        Device.DeviceHttpConfig httpConfig = hardwareWithConnectionSettings.getHttpConfig();
        // Network settings and user accounts survive the reset, so only the HTTP fields (for one
        // model) and the SNMP fields are set back here.
        DeviceModel deviceModel = DeviceModel.lookup(hardwareWithConnectionSettings.getModel());

        // for v4 hardware, http default is enabled
        if(DeviceModel.GEIST_R_SERIES_V4 == deviceModel) {
            // Only for the model compared above: HTTP on, with the well-known ports 80 and 443.
            httpConfig.setHttpEnabled(true);
            httpConfig.setHttpPort(80);
            httpConfig.setHttpsPort(443);
        }

        Device.DeviceSnmpConfig snmpConfig = hardwareWithConnectionSettings.getSnmpConfig();
        // Standard SNMP defaults: port 161, version V2C, read community "public" and write
        // community "private". Later SNMP use then matches the reset unit.
        snmpConfig.setPort(161);
        snmpConfig.setSnmpVersion(SnmpVersion.V2C.name());
        snmpConfig.setReadCommunity("public");
        snmpConfig.setWriteCommunity("private");

        // Get newly reset values from hardware
        Hardware scanResultsHardware = null;

        try {
            // Waits 15 s, then retries every 5 s for up to 60 s. The last exception is rethrown on
            // timeout.
            scanResultsHardware = getHardwareAfterReset();
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "after partially resetting the hardware");
            throw new JobThreadException(errorMessage, ex);
        }

        checkInterrupted();


        // Update job with scan results connection info
        updateJobWithConnectionInfo(scanResultsHardware.getConnectionInfo());

        // Connection info was saved before validation, so the job keeps it even when validation
        // throws. After validation the device is updated with the job's list mode.
        checkInterrupted();

        // Validate values were reset
        validateScanResults(scanResultsHardware, true);

        // Update device with results
        hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), scanResultsHardware, this.batchUpdateListMode, hardwareHttpDao, context);
    }

    /**
     * Order matters. Record-only fields, email targets, users, other settings and the stored SNMP
     * version are applied first, and connection settings come last. The last step rebuilds the DAO
     * and may move the unit to a new address or port, so every earlier call uses settings already
     * known to work.
     */
    private void updateHardware() throws InterruptedException {
        setSuccessMessage("Hardware updated.");

        // Capture Hardware snapshot before making any changes from scan results
        updateJobWithHardwareSnapshot();

        checkInterrupted();

        // Update values that only exist on device (name, chain, protocol to use)
        updateDeviceOnlyFields();

        // Update email targets
        try {
            // A JobThreadException is rethrown unchanged to keep its message. Any other exception
            // gets a message from HardwareService that names the failed step.
            updateHardwareEmailTargets();
        } catch (JobThreadException e) {
            throw e;
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while updating email targets");
            throw new JobThreadException(errorMessage, ex);
        }

        checkInterrupted();

        // Set user accounts (admin password, guest password, new users)
        try {
            updateHardwareHttpUsers();
        } catch (JobThreadException e) {
            throw e;
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while updating user accounts");
            throw new JobThreadException(errorMessage, ex);
        }


        checkInterrupted();

        // Update everything else that doesn't deal with connections (system, snmp and email server settings)
        try {
            updateHardwareNonListNonConnectionFields();
        } catch (JobThreadException e) {
            throw e;
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while updating hardware settings");
            throw new JobThreadException(errorMessage, ex);
        }

        checkInterrupted();

        // Now update snmp version on the device
        try {
            updateDeviceSnmpVersion();
        } catch (JobThreadException e) {
            throw e;
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while updating device snmp connection (snmp version)");
            throw new JobThreadException(errorMessage, ex);
        }

        checkInterrupted();

        // Now update http settings, network settings and dhcp
        try {
            updateHardwareConnectionSettings();
        } catch (JobThreadException e) {
            throw e;
        } catch (Exception ex) {
            String errorMessage = hardwareService.getExceptionMessage(hardwareHttpDao, true, ex, "while updating hardware connection settings");
            throw new JobThreadException(errorMessage, ex);
        }

    }


    /**
     * Changes only the device record: name, chain and protocol to use. Nothing is sent to the
     * hardware, and each field is set only when the template provides it.
     */
    private void updateDeviceOnlyFields() {
        // If name or chain or protocol to use not null, then update device
        if(hardwareTemplate.getName() != null ||
                hardwareTemplate.getChain() != null ||
                (hardwareTemplate.getHttpConfig() != null && hardwareTemplate.getHttpConfig().getProtocolToUse() != null)) {


            Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

            if(device == null) {
                throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
            }

            // Set name if set
            if(hardwareTemplate.getName() != null) {
                device.setName(hardwareTemplate.getName());
            }

            // Set chain if set
            if(hardwareTemplate.getChain() != null) {
                device.setChain(hardwareTemplate.getChain());
            }

            // Set protocol to use if set
            if((hardwareTemplate.getHttpConfig() != null && hardwareTemplate.getHttpConfig().getProtocolToUse() != null)) {
                Device.DeviceHttpConfig httpConfig = hardwareTemplate.getHttpConfig();
                // Assumes the stored device has an HTTP config. Only the protocol-to-use field is
                // copied.
                device.getHttpConfig().setProtocolToUse(httpConfig.getProtocolToUse());
            }

            deviceService.updateDevice(device, DeviceService.PermissionGroup.HARDWARE_USER, context);

        }
    }

    /**
     * Changes only the stored SNMP version, after the hardware SNMP settings were sent. It runs
     * only when the template version matches a known SnmpVersion.
     */
    private void updateDeviceSnmpVersion() {

        String templateSnmpVersion = hardwareTemplate.getSnmpConfig() == null ? null : hardwareTemplate.getSnmpConfig().getSnmpVersion();

        if(SnmpVersion.lookup(templateSnmpVersion) != null) {

            Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

            if(device == null) {
                throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
            }

            Device.DeviceSnmpConfig deviceSnmpConfig = device.getSnmpConfig();

            if(deviceSnmpConfig == null) {
                throw new JobThreadException(String.format("Device snmp config not found (device id %d)", hardwareUpdateJob.getDeviceId()));
            }

            // Stored in upper case, so a template value of "v3" is saved as "V3", provided the
            // lookup accepted it.
            deviceSnmpConfig.setSnmpVersion(templateSnmpVersion.toUpperCase());

            deviceService.updateDevice(device, DeviceService.PermissionGroup.HARDWARE_USER, context);
        }
    }


    
    /**
     * Applies template email targets to both hardware and record. ADD and DELETE act per target
     * with an existence check. Any other mode reconciles: stored targets missing from the template
     * are deleted, then template targets missing from the record are added. A null target list
     * skips all of this.
     */
    private void updateHardwareEmailTargets() {

        Device.DeviceEmailConfig emailConfig = hardwareTemplate.getEmailConfig();
        
        // Only update if emailTargets is not null
        if(emailConfig != null && emailConfig.getEmailTargets() != null) {

            // Looked up again from the raw job value without the REPLACE default, so an unmatched
            // value reaches the reconcile branch.
            DeviceService.BatchUpdateListMode batchUpdateListMode = DeviceService.BatchUpdateListMode.lookup(hardwareUpdateJob.getBatchUpdateListMode());

            // If ADD or DELETE do this
            if(DeviceService.BatchUpdateListMode.ADD == batchUpdateListMode ||
                DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode) {

                List<Device.DeviceEmailConfig.DeviceEmailTarget> emailTargets = emailConfig.getEmailTargets();

                if (!emailTargets.isEmpty()) {

                    for (Device.DeviceEmailConfig.DeviceEmailTarget emailTarget : emailTargets) {
                        ApiGetResponse.EmailTarget apiGetResponseEmailTarget = convertEmailTargetTemplateToApiGetResponseEmailTarget(emailTarget);

                        // Queried on the live unit, so the check reflects the hardware and not the
                        // record.
                        boolean emailExistsOnHardware = hardwareHttpDao.hasEmailTarget(apiGetResponseEmailTarget);

                        if (DeviceService.BatchUpdateListMode.ADD == batchUpdateListMode) {
                            if (emailExistsOnHardware) {
                                // Earlier targets in the same list have already been added and
                                // recorded, so a failure part way through leaves a partial update.
                                throw new JobThreadException(String.format("Email target %s already exists on hardware.", emailTarget.getEmailAddress()));
                            }

                            hardwareHttpDao.addEmailTarget(apiGetResponseEmailTarget);
                        } else {
                            if (!emailExistsOnHardware) {
                                throw new JobThreadException(String.format("Email target %s did not exist on hardware.", emailTarget.getEmailAddress()));
                            }
                            hardwareHttpDao.deleteEmailTarget(apiGetResponseEmailTarget);
                        }

                        // Update device info
                        Hardware hardwareWithEmailTarget = new Hardware();
                        hardwareWithEmailTarget.setEmailConfig(new Device.DeviceEmailConfig());
                        hardwareWithEmailTarget.getEmailConfig().setEmailTargets(new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>());

                        // Each hardware change is recorded at once as a one-target Hardware, so
                        // the record matches what has been applied even if a later target fails.
                        hardwareWithEmailTarget.getEmailConfig().getEmailTargets().add(emailTarget);

                        hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithEmailTarget, batchUpdateListMode, hardwareHttpDao, context);
                    }

                }
            }
            // otherwise delete targets missing from the template, then add the new ones
            else {
                // Matching is by email address string through List.contains. For example, record
                // {a, b} and template {b, c} deletes a and adds c, leaving b untouched.
                List<String> deviceEmailAddresses = new ArrayList<>();
                List<String> templateEmailAddresses = new ArrayList<>();

                List<Device.DeviceEmailConfig.DeviceEmailTarget> emailTargets = emailConfig.getEmailTargets();

                if (!emailTargets.isEmpty()) {
                    for (Device.DeviceEmailConfig.DeviceEmailTarget emailTarget : emailTargets) {
                        templateEmailAddresses.add(emailTarget.getEmailAddress());
                    }
                }

                Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

                if(device == null) {
                    throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
                }

                Device.DeviceEmailConfig deviceEmailConfig = device.getEmailConfig();

                // Reconciling needs the stored email config. When the record has none, neither
                // deletions nor additions run.
                if(deviceEmailConfig != null) {
                    List<Device.DeviceEmailConfig.DeviceEmailTarget> deviceEmailTargets = deviceEmailConfig.getEmailTargets();

                    if(deviceEmailTargets != null && !deviceEmailTargets.isEmpty()) {
                        for (Device.DeviceEmailConfig.DeviceEmailTarget deviceEmailTarget : deviceEmailTargets) {
                            deviceEmailAddresses.add(deviceEmailTarget.getEmailAddress());

                            if(templateEmailAddresses.contains(deviceEmailTarget.getEmailAddress())) {
                                continue;
                            }

                            ApiGetResponse.EmailTarget apiGetResponseEmailTarget = convertEmailTargetTemplateToApiGetResponseEmailTarget(deviceEmailTarget);

                            hardwareHttpDao.deleteEmailTarget(apiGetResponseEmailTarget);

                            // Update device info
                            Hardware hardwareWithEmailTarget = new Hardware();
                            hardwareWithEmailTarget.setEmailConfig(new Device.DeviceEmailConfig());
                            hardwareWithEmailTarget.getEmailConfig().setEmailTargets(new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>());

                            hardwareWithEmailTarget.getEmailConfig().getEmailTargets().add(deviceEmailTarget);

                            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithEmailTarget, DeviceService.BatchUpdateListMode.DELETE, hardwareHttpDao, context);
                        }
                    }

                    if (!emailTargets.isEmpty()) {

                        for (Device.DeviceEmailConfig.DeviceEmailTarget emailTarget : emailTargets) {
                            // deviceEmailAddresses holds every stored address, including any just
                            // deleted, so only addresses new to the record are added.
                            if(deviceEmailAddresses.contains(emailTarget.getEmailAddress())) {
                                continue;
                            }

                            ApiGetResponse.EmailTarget apiGetResponseEmailTarget = convertEmailTargetTemplateToApiGetResponseEmailTarget(emailTarget);

                            hardwareHttpDao.addEmailTarget(apiGetResponseEmailTarget);

                            // Update device info
                            Hardware hardwareWithEmailTarget = new Hardware();
                            hardwareWithEmailTarget.setEmailConfig(new Device.DeviceEmailConfig());
                            hardwareWithEmailTarget.getEmailConfig().setEmailTargets(new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>());

                            hardwareWithEmailTarget.getEmailConfig().getEmailTargets().add(emailTarget);

                            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithEmailTarget, DeviceService.BatchUpdateListMode.ADD, hardwareHttpDao, context);
                        }
                    }
                }
            }
        }

    }

    
    /**
     * Applies template HTTP users to hardware and record. ADD, DELETE and UPDATE act on each
     * template user. Any other mode reconciles by user name. Stored and live users missing from
     * the template are deleted, new template users are added (a password is required), and the
     * remaining ones are updated.
     */
    private void updateHardwareHttpUsers() {

        Device.DeviceHttpConfig httpConfig = hardwareTemplate.getHttpConfig();

        // Only update if httpUsers is not null
        if(httpConfig != null && httpConfig.getHttpUsers() != null) {

            // Get device, used to determine the users already known
           Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

            // The stored device supplies the known user names for the reconcile branch.
            if(device == null) {
                throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
            }

            // Read again from the raw job value, so an unmatched mode falls to the reconcile
            // branch, like REPLACE.
            DeviceService.BatchUpdateListMode batchUpdateListMode = DeviceService.BatchUpdateListMode.lookup(hardwareUpdateJob.getBatchUpdateListMode());


            // If ADD or DELETE or UPDATE then do this
            if(DeviceService.BatchUpdateListMode.ADD == batchUpdateListMode ||
                    DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode ||
                    DeviceService.BatchUpdateListMode.UPDATE == batchUpdateListMode) {

                List <Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();

                if (!httpUsers.isEmpty()) {

                    for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers) {
                        // Convert httpUser to ApiGetResponse.User
                        ApiGetResponse.User apiGetResponseHttpUser = convertHttpUserTemplateToApiGetResponseUser(httpUser);

                        // Update users on hardware
                        if (DeviceService.BatchUpdateListMode.ADD == batchUpdateListMode) {
                            hardwareHttpDao.addUser(apiGetResponseHttpUser);
                        }
                        else if (DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode) {
                            hardwareHttpDao.deleteUser(apiGetResponseHttpUser);
                        }
                        else {
                            // Only UPDATE reaches this else, because of the three-way check above.
                            hardwareHttpDao.updateUser(apiGetResponseHttpUser);
                        }

                        // Update device info
                        Hardware hardwareWithHttpUser = new Hardware();
                        hardwareWithHttpUser.setHttpConfig(new Device.DeviceHttpConfig());
                        hardwareWithHttpUser.getHttpConfig().setHttpUsers(new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>());

                        hardwareWithHttpUser.getHttpConfig().getHttpUsers().add(httpUser);

                        // Recorded per user with the same mode, so the record follows each
                        // successful hardware call.
                        hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithHttpUser, batchUpdateListMode, hardwareHttpDao, context);
                    }

                }
            }
            // otherwise delete users missing from the template, add new users and update existing ones
            else {
                // Example: stored {admin, guest, old} and template {admin, guest, new} deletes
                // old, adds new (with its password) and updates admin and guest.
                List<String> deviceUserNames = new ArrayList<>();
                List<String> templateUserNames = new ArrayList<>();

                List <Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();

                if (!httpUsers.isEmpty()) {
                    for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers) {
                        templateUserNames.add(httpUser.getUserName());
                    }
                }

                Device.DeviceHttpConfig deviceHttpConfig = device.getHttpConfig();

                if(deviceHttpConfig != null) {
                    List<Device.DeviceHttpConfig.DeviceHttpUser> deviceHttpUsers = deviceHttpConfig.getHttpUsers();

                    if(deviceHttpUsers != null && !deviceHttpUsers.isEmpty()) {
                        for (Device.DeviceHttpConfig.DeviceHttpUser deviceHttpUser : deviceHttpUsers) {
                            deviceUserNames.add(deviceHttpUser.getUserName());

                            if(templateUserNames.contains(deviceHttpUser.getUserName())) {
                                continue;
                            }

                            ApiGetResponse.User apiGetResponseHttpUser = convertHttpUserTemplateToApiGetResponseUser(deviceHttpUser);

                            hardwareHttpDao.deleteUser(apiGetResponseHttpUser);

                            // Update device info
                            Hardware hardwareWithHttpUser = new Hardware();
                            hardwareWithHttpUser.setHttpConfig(new Device.DeviceHttpConfig());
                            hardwareWithHttpUser.getHttpConfig().setHttpUsers(new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>());

                            hardwareWithHttpUser.getHttpConfig().getHttpUsers().add(deviceHttpUser);

                            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithHttpUser, DeviceService.BatchUpdateListMode.DELETE, hardwareHttpDao, context);
                        }
                    }

                    // Delete users on hardware that are not in the template
                    for (ApiGetResponse.User hardwareUser : hardwareHttpDao.getUsers()) {
                        // getUsers reads the live list, so users present on the unit but missing
                        // from the record are also removed when they are not in the template.
                        if(!templateUserNames.contains(hardwareUser.getUsername())) {
                            hardwareHttpDao.deleteUser(hardwareUser);
                        }
                    }

                    // Users remaining in this list already exist and are modified afterwards
                    List <Device.DeviceHttpConfig.DeviceHttpUser> usersToModify = new ArrayList<>(httpUsers);

                    // usersToModify starts as a copy of every template user. Each one added below
                    // is removed from it so it is not updated again.
                    if (!httpUsers.isEmpty()) {

                        for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers) {
                            if(deviceUserNames.contains(httpUser.getUserName())) {
                                continue;
                            }

                            // A new user must come with a non-empty password. Existing users may
                            // omit it.
                            if(httpUser.getPassword() == null || httpUser.getPassword().isEmpty()) {
                                throw new JobThreadException(String.format("Error adding user '%s' to hardware: password not specified.", httpUser.getUserName()));
                            }

                            ApiGetResponse.User apiGetResponseHttpUser = convertHttpUserTemplateToApiGetResponseUser(httpUser);

                            hardwareHttpDao.addUser(apiGetResponseHttpUser);

                            // List.remove uses equals, which removes the same template entry that
                            // was just added.
                            usersToModify.remove(httpUser);

                            // Update device info
                            Hardware hardwareWithHttpUser = new Hardware();
                            hardwareWithHttpUser.setHttpConfig(new Device.DeviceHttpConfig());
                            hardwareWithHttpUser.getHttpConfig().setHttpUsers(new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>());

                            hardwareWithHttpUser.getHttpConfig().getHttpUsers().add(httpUser);

                            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithHttpUser, DeviceService.BatchUpdateListMode.ADD, hardwareHttpDao, context);
                        }
                    }

                    if (!usersToModify.isEmpty()) {
                        // Only users already on the record are left, and they get a full update
                        // with their template values.
                        modifyHttpUsersOnHardware(usersToModify);
                    }
                }
            }
        }
    }

        /**
         * For each user, sends the converted fields to the unit through updateUser and then
         * records the user with UPDATE mode. A null password in the template is passed through as
         * null.
         */
        private void modifyHttpUsersOnHardware(List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers2) {

        for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers2) {
            ApiGetResponse.User apiGetResponseHttpUser = convertHttpUserTemplateToApiGetResponseUser(httpUser);

            // Update user on hardware
            hardwareHttpDao.updateUser(apiGetResponseHttpUser);

            // Update device info
            Hardware hardwareWithHttpUser = new Hardware();
            hardwareWithHttpUser.setHttpConfig(new Device.DeviceHttpConfig());
            hardwareWithHttpUser.getHttpConfig().setHttpUsers(new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>());

            hardwareWithHttpUser.getHttpConfig().getHttpUsers().add(httpUser);

            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithHttpUser, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);
        }
    }

    /**
     * Sends system, contact, locale, syslog, SNMP and email-server settings in one request. The
     * same values are then converted and recorded with UPDATE mode, using the DAO's connection
     * info and the current IP.
     */
    private void updateHardwareNonListNonConnectionFields() {
        ApiGetResponse apiGetResponse = convertNonListNonConnectionTemplateToApiGetResponse();

        // Null means the template sets none of these fields, so nothing is sent or recorded.
        if(apiGetResponse != null) {
            ApiGetResponse templateApiGetResponse = convertNonListNonConnectionTemplateToApiGetResponse();

            hardwareHttpDao.updateHardware(templateApiGetResponse);

            Hardware hardware = hardwareService.convertApiGetResponseToHardware(apiGetResponse, hardwareHttpDao.getConnectionInfo(),
                    hardwareWithConnectionSettings.getNetworkConfig().getIpAddress());
            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardware, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);
        }
    }

    /**
     * Three stages in order: HTTP, then ethernet, then the DHCP toggle. Each stage rebuilds the
     * DAO after applying its changes, so the next stage reaches the unit at its updated ports,
     * protocol or address.
     */
    private void updateHardwareConnectionSettings() throws InterruptedException {

        // Update hardware http/https protocol fields
        ApiGetResponse apiHttpResponse = convertHttpConnectionTemplateToApiGetResponse();
        if(apiHttpResponse != null) {
            // Only the HTTP block of the built request is sent.
            hardwareHttpDao.updateHttp(apiHttpResponse.getData().getConf().getHttp());
            Hardware hardware = hardwareService.convertApiGetResponseToHardware(apiHttpResponse, hardwareHttpDao.getConnectionInfo(),
                    hardwareWithConnectionSettings.getNetworkConfig().getIpAddress());

            // Update protocol to use if http disabled
            if(hardware.getHttpConfig().getHttpEnabled() != null && !hardware.getHttpConfig().getHttpEnabled()) {
                hardware.getHttpConfig().setProtocolToUse(HttpProtocolToUse.HTTPS.name());
                hardwareWithConnectionSettings.getHttpConfig().setProtocolToUse(HttpProtocolToUse.HTTPS.name());
            }

            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardware, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);

            // Copies the applied values into the connection settings that the new DAO below is
            // built from.
            deviceService.applyTemplateChangesToDevice(hardwareWithConnectionSettings, hardware, batchUpdateListMode);

            hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
        }

        // Update ip address and other network options
        ApiGetResponse apiNetworkResponse = convertNetworkConnectionTemplateToApiGetResponse();
        // Taken after the HTTP stage and before any address change, so a template IP equal to it
        // is not treated as a duplicate.
        String currentIpAddress = hardwareWithConnectionSettings.getNetworkConfig().getIpAddress();

        if(apiNetworkResponse != null) {

            String ipAddress = hardwareTemplate.getNetworkConfig().getIpAddress();

            // Validate IP Address does not already exist in database
            if(ipAddress != null && !ipAddress.trim().isEmpty()) {
                // The database check runs only when the template IP differs from the current one.
                if (!ipAddress.equals(currentIpAddress)) {
                    if(deviceService.getIpAddresses().contains(ipAddress)) {
                        throw new JobThreadException("A device with the IP address '" + ipAddress + "' already exists.");
                    }
                }
            }

            // Update ethernet values
            hardwareHttpDao.updateEthernet(apiNetworkResponse.getData().getConf().getNetwork().getEthernet());
            // The converted values carry the template IP, which becomes the address used when the
            // DAO is rebuilt.
            Hardware hardware = hardwareService.convertApiGetResponseToHardware(apiNetworkResponse, hardwareHttpDao.getConnectionInfo(), ipAddress);

            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardware, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);

            deviceService.applyTemplateChangesToDevice(hardwareWithConnectionSettings, hardware, batchUpdateListMode);

            hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
        }

        // Turn dhcp on or off if the dhcp setting changes
        if(isDhcpUpdate) {
            // getDhcpOn is non-null here, because setIsDhcpUpdate sets the flag only when the
            // template's DHCP value is present.
            if(hardwareTemplate.getNetworkConfig().getDhcpOn()) {
                turnDhcpOn();
            } else {
                // Uses the template's static IP, gateway and prefix, which validateDhcpUpdate has
                // already required.
                turnDhcpOff(hardwareTemplate.getNetworkConfig(), false);
            }
        }
    }


    /**
     * Switches DHCP on, then polls for up to 60 s for an assigned address. If none arrives, it
     * switches DHCP back off using the connection settings' network config and fails the job,
     * whether or not the rollback worked.
     */
    private void turnDhcpOn() throws InterruptedException {

        ApiGetResponse.Ethernet newEthernet = hardwareHttpDao.turnOnDhcp();

        // The first answer from turnOnDhcp may already hold an address, and in that case no
        // polling happens.
        newEthernet = getEthernetAfterDhcpTurnOn(newEthernet);

        String newDhcpIpAddress = getDncpAssignedIp(newEthernet);

        if(!dhcpAddressesIsAssigned(newEthernet)) {

            String errorMessage = "Failed to retrieve the new IP address after turning DHCP on.";
            // Only used in the log message. The rollback itself reads the full network config
            // below.
            String oldIpAddress = hardwareWithConnectionSettings.getNetworkConfig().getIpAddress();

            // Attempt rollback
            EvoLogger.warning(String.format(
                    "Failed to retrieve the new IP address (%s) after turning DHCP on. Attempting to roll back by turning DHCP off and setting old IP address (%s).",
                    newDhcpIpAddress, oldIpAddress));

            try {

                // Use the original network config of the hardware
                turnDhcpOff(hardwareWithConnectionSettings.getNetworkConfig(), true);

            } catch (Exception ex) {
                throw new JobThreadException(errorMessage + "  Attempt to turn DHCP back off and restore original IP settings failed.");
            }

            // Even a successful rollback ends the job as failed, and the message tells the user
            // the original settings were restored.
            throw new JobThreadException(errorMessage + "  DHCP has been turned back off and original IP settings restored.");
        }

        // Copy settings from hardware for return value (full settings not necessary)
        ApiGetResponse apiGetResponse = new ApiGetResponse();
        // A minimal response holding only the new ethernet block is enough for the conversion that
        // records the change.
        apiGetResponse.setData(new ApiGetResponse.Data());
        apiGetResponse.getData().setConf(new ApiGetResponse.Conf());

        apiGetResponse.getData().getConf().setNetwork(new ApiGetResponse.Network());

        apiGetResponse.getData().getConf().getNetwork().setEthernet(newEthernet);

        // The DHCP-assigned address is passed as the device IP, so the record and the rebuilt DAO
        // use it.
        Hardware hardware = hardwareService.convertApiGetResponseToHardware(apiGetResponse, hardwareHttpDao.getConnectionInfo(), newDhcpIpAddress);
        hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardware, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);

        deviceService.applyTemplateChangesToDevice(hardwareWithConnectionSettings, hardware, batchUpdateListMode);

        hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
    }

    private boolean dhcpAddressesIsAssigned(ApiGetResponse.Ethernet newEthernet) {
        boolean dhcpAddressIsValid = false;
        String newDhcpIpAddress = getDncpAssignedIp(newEthernet);

        if (newDhcpIpAddress != null && !newDhcpIpAddress.trim().isEmpty() &&
                !newDhcpIpAddress.equals("0.0.0.0") && !newDhcpIpAddress.equals("192.168.123.123")) {

            dhcpAddressIsValid = true;
        }
        return dhcpAddressIsValid;
    }

    /**
     * Returns the address of the first IPv4 entry whose mutable flag is explicitly false. It
     * returns null when the ethernet block or its list is missing, or no entry matches.
     */
    private String getDncpAssignedIp(ApiGetResponse.Ethernet newEthernet) {
        String newDhcpIpAddress = null;

        if (newEthernet != null && newEthernet.getIpv4Addresses() != null) {
            for (ApiGetResponse.Address ipAddress : newEthernet.getIpv4Addresses()) {
                if (ipAddress.isMutable() != null && !ipAddress.isMutable()) {
                    newDhcpIpAddress = ipAddress.getAddress();
                    break;
                }
            }
        }
        return newDhcpIpAddress;
    }

    /**
     * Polls the full hardware values until an assigned address appears or 60 s pass. It returns
     * the last ethernet block read, which may still be unassigned, and the caller checks it again.
     */
    private ApiGetResponse.Ethernet getEthernetAfterDhcpTurnOn(ApiGetResponse.Ethernet newEthernet) throws InterruptedException {

        long timeoutTime = System.currentTimeMillis() + GDP_DHCP_ON_TIMEOUT;

        // Preserve original value of useIPv6ForRequest
        boolean useIPv6Original = hardwareHttpDao.isUseIPv6ForRequest();

        // The deadline is only checked before each attempt, so the total time can run past 60 s by
        // one request plus one 5 s sleep.
        while (System.currentTimeMillis() < timeoutTime && !dhcpAddressesIsAssigned(newEthernet)) {

            // Cancellation is honoured at the start of each poll, before the next request.
            checkInterrupted();

            try {
                // Use IPv6 for checking dhcp assigned ip address
                hardwareHttpDao.setUseIPv6ForRequest(true);

                // Each request is forced onto IPv6 and the original setting is restored in
                // finally, whether or not the request succeeded.
                ApiGetResponse apiGetResponse = hardwareHttpDao.getAllHardwareValuesKnownModel();
                newEthernet = apiGetResponse.getData().getConf().getNetwork().getEthernet();

                if(dhcpAddressesIsAssigned(newEthernet)) {
                    break;
                }
            } catch (Exception ex) {
                // request timed out or maybe booting, so retry after wait period
                String exceptionType = ex.getClass().getName();
                // Failures are logged and retried. A timed-out or rebooting unit is expected while
                // it picks up a DHCP lease.
                EvoLogger.warning(String.format("Exception %s encountered while checking if hardware dchp address has been assigned: %s", exceptionType, ex.getMessage()));
            } finally {
                // Set back to original useIPv6 so subsequent calls revert to original setting
                hardwareHttpDao.setUseIPv6ForRequest(useIPv6Original);
            }
            // Retry after wait interval
            Thread.sleep(GDP_DHCP_ON_WAIT_INTERVAL);
        }
        return newEthernet;
    }

    /**
     * Sends static IP, gateway and prefix with DHCP off. On rollback the record is not touched,
     * because turnDhcpOn records DHCP-on only after an address is confirmed, so the record was
     * never changed.
     */
    private void turnDhcpOff(Device.DeviceNetworkConfig networkConfig, boolean isRollback) {

        String ipAddress = networkConfig.getIpAddress();
        String ipGateway = networkConfig.getIpGateway();
        Integer networkPrefix = networkConfig.getNetworkPrefix();

        hardwareHttpDao.turnOffDhcp(ipAddress, ipGateway, networkPrefix);

        // Update device's network config fields (not needed on rollback)
        if(!isRollback) {

            Hardware hardwareWithNetworkConfig = new Hardware();
            hardwareWithNetworkConfig.setNetworkConfig(new Device.DeviceNetworkConfig());

            Device.DeviceNetworkConfig retrievedNetworkConfig = hardwareWithNetworkConfig.getNetworkConfig();

            retrievedNetworkConfig.setIpAddress(ipAddress);
            retrievedNetworkConfig.setIpGateway(ipGateway);
            retrievedNetworkConfig.setNetworkPrefix(networkPrefix);
            retrievedNetworkConfig.setDhcpOn(false);

            // Recorded with DHCP false and the static values that were sent, then copied into the
            // connection settings so the rebuilt DAO targets the static IP.
            hardwareService.updateDevice(hardwareUpdateJob.getDeviceId(), hardwareWithNetworkConfig, DeviceService.BatchUpdateListMode.UPDATE, hardwareHttpDao, context);

            deviceService.applyTemplateChangesToDevice(hardwareWithConnectionSettings, hardwareWithNetworkConfig, batchUpdateListMode);

            hardwareHttpDao = new HardwareHttpDao(hardwareWithConnectionSettings);
        }
    }

    /**
     * Builds a sparse request holding only the sections the template sets. Conf is attached to
     * data only when a section is filled, and null is returned when none is. For example, a
     * template that sets only a system label yields a request with just conf.system.label.
     */
    private ApiGetResponse convertNonListNonConnectionTemplateToApiGetResponse() {

        ApiGetResponse apiGetResponse = new ApiGetResponse();

        apiGetResponse.setData(new ApiGetResponse.Data());

        ApiGetResponse.Data data = apiGetResponse.getData();

        ApiGetResponse.Conf conf = new ApiGetResponse.Conf();


        // Set fields if template value is set
        // label, name, email, phone, location
        Device.DeviceSystemConfig systemConfig = hardwareTemplate.getSystemConfig();
        // With no system config, the label, contact, locale and syslog sections are all skipped.
        if(systemConfig != null) {

            // set label
            if (systemConfig.getLabel() != null) {
                data.setConf(conf);
                conf.setSystem(new ApiGetResponse.System());
                conf.getSystem().setLabel(systemConfig.getLabel());
            }

            // set admin contact info
            if (systemConfig.getAdminName() != null ||
                systemConfig.getAdminEmail() != null ||
                systemConfig.getAdminPhone() != null ||
                hardwareTemplate.getLocationDetail() != null ||
                systemConfig.getDescription() != null) {

                // The contact section is sent whole. If any one of the five fields is set, all
                // five go out, with unset ones as null.
                data.setConf(conf);
                conf.setContact(new ApiGetResponse.Contact());
                ApiGetResponse.Contact apiContact = conf.getContact();

                apiContact.setContactName(systemConfig.getAdminName());
                apiContact.setContactEmail(systemConfig.getAdminEmail());
                apiContact.setContactPhone(systemConfig.getAdminPhone());
                apiContact.setLocation(hardwareTemplate.getLocationDetail());
                apiContact.setDescription(systemConfig.getDescription());
            }

            if (systemConfig.getLanguage() != null || systemConfig.getTempUnits() != null) {
                data.setConf(conf);
                conf.setLocale(new ApiGetResponse.Locale());
                ApiGetResponse.Locale locale = conf.getLocale();

                String templateLanguage = systemConfig.getLanguage();

                if(templateLanguage != null) {
                    // Sent in lower case, so "EN" becomes "en".
                    locale.setDefaultLang(templateLanguage.toLowerCase());
                }

                // Temperature units are translated through the enum into the value the hardware
                // expects. An unmatched value leaves units unset.
                BaseSystemConfigDto.TempUnits templateUnits =
                        BaseSystemConfigDto.TempUnits.lookup(systemConfig.getTempUnits());

                if(templateUnits != null) {
                    locale.setUnits(templateUnits.getHardwareValue());
                }
            }

            // Set Syslog
            if (systemConfig.getRemoteSyslogEnabled() != null ||
                systemConfig.getRemoteSyslogIpAddress() != null ||
                systemConfig.getRemoteSyslogPort() != null) {

                // The syslog section is also sent whole, with enabled, target and port copied as
                // they are, nulls included.
                data.setConf(conf);
                conf.setSyslog(new ApiGetResponse.Syslog());

                ApiGetResponse.Syslog syslog = conf.getSyslog();
                syslog.setEnabled(systemConfig.getRemoteSyslogEnabled());
                syslog.setTarget(systemConfig.getRemoteSyslogIpAddress());
                syslog.setPort(systemConfig.getRemoteSyslogPort());
            }
        }


        // Set Snmp
        Device.DeviceSnmpConfig snmpConfig = hardwareTemplate.getSnmpConfig();
        // SNMP goes out only when HardwareService reports some writable field set. Inside it, v3
        // users and trap targets are added only when they themselves hold writable fields.
        if(snmpConfig != null &&
           hardwareService.isAnyWritableHardwareSnmpConfigFieldSet(snmpConfig)) {

            data.setConf(conf);
            conf.setSnmp(new ApiGetResponse.Snmp());
            ApiGetResponse.Snmp snmpResponse = conf.getSnmp();

            snmpResponse.setV1v2cEnabled(snmpConfig.getV1v2cEnabled());
            snmpResponse.setV3Enabled(snmpConfig.getV3Enabled());
            snmpResponse.setPort(snmpConfig.getPort());
            snmpResponse.setReadCommunity(snmpConfig.getReadCommunity());
            snmpResponse.setWriteCommunity(snmpConfig.getWriteCommunity());
            snmpResponse.setTrapCommunity(snmpConfig.getTrapCommunity());

            // Set any v3 users
            if(hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3ReadUser()) ||
               hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3TrapUser()) ||
               hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3WriteUser())) {

                snmpResponse.setV3Users(new ApiGetResponse.SnmpV3Users());
                ApiGetResponse.SnmpV3Users v3UsersResponse = snmpResponse.getV3Users();

                if(hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3ReadUser())) {
                    v3UsersResponse.setRead(convertSnmpV3ConfigTemplateToApiGetResponseSnmpV3User(snmpConfig.getSnmpV3ReadUser()));
                }
                if(hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3TrapUser())) {
                    v3UsersResponse.setTrap(convertSnmpV3ConfigTemplateToApiGetResponseSnmpV3User(snmpConfig.getSnmpV3TrapUser()));
                }
                if(hardwareService.isAnyWritableHardwareSnmpV3ConfigFieldSet(snmpConfig.getSnmpV3WriteUser())) {
                    v3UsersResponse.setWrite(convertSnmpV3ConfigTemplateToApiGetResponseSnmpV3User(snmpConfig.getSnmpV3WriteUser()));
                }
            }

            // Set any snmp targets
            if(hardwareService.isAnyWritableHardwareSnmpTrapTargetFieldSet(snmpConfig.getTrapTarget1()) ||
               hardwareService.isAnyWritableHardwareSnmpTrapTargetFieldSet(snmpConfig.getTrapTarget2())) {

                // Template trap targets 1 and 2 map to the hardware's target0 and target1.
                snmpResponse.setTargets(new ApiGetResponse.SnmpTargets());
                ApiGetResponse.SnmpTargets snmpTargets = snmpResponse.getTargets();

                if(hardwareService.isAnyWritableHardwareSnmpTrapTargetFieldSet(snmpConfig.getTrapTarget1())) {
                    snmpTargets.setTarget0(convertSnmpTargetTemplateToApiGetResponseSnmpTarget(snmpConfig.getTrapTarget1()));
                }
                if(hardwareService.isAnyWritableHardwareSnmpTrapTargetFieldSet(snmpConfig.getTrapTarget2())) {
                    snmpTargets.setTarget1(convertSnmpTargetTemplateToApiGetResponseSnmpTarget(snmpConfig.getTrapTarget2()));
                }
            }
        }

        // Set Email Config (must send all values)
        Device.DeviceEmailConfig emailConfig = hardwareTemplate.getEmailConfig();
        // Any one server field being set causes all five email values to be sent, as the existing
        // note requires.
        if(emailConfig != null &&
           (    emailConfig.getSmtpServer() != null ||
                emailConfig.getSmtpPort() != null ||
                emailConfig.getFromEmailAddress() != null ||
                emailConfig.getUserName() != null ||
                emailConfig.getPassword() != null     )) {

            data.setConf(conf);
            conf.setEmail(new ApiGetResponse.Email());
            ApiGetResponse.Email email = conf.getEmail();

            email.setSender(emailConfig.getFromEmailAddress());
            email.setServer(emailConfig.getSmtpServer());
            email.setPort(emailConfig.getSmtpPort());
            email.setUsername(emailConfig.getUserName());

            // Set password value and password set to true if password not blank
            email.setPassword(emailConfig.getPassword());

            // The password-set flag is raised only for a non-blank password. A blank one leaves
            // the flag unset.
            if(email.getPassword() != null && !email.getPassword().trim().isEmpty()) {
                email.setPasswordSet(true);
            }
        }

        // If non network values not set, set apiGetResponse object to null
        if(apiGetResponse.getData().getSys() == null && apiGetResponse.getData().getConf() == null) {
            // sys is never set in this method, so in practice a null conf alone decides the null
            // return.
            apiGetResponse = null;
        }

        return apiGetResponse;
    }


    /**
     * Compares the template's DHCP flag with the stored device's. For example, template false
     * against stored null gives !false.equals(null), which is true, so it counts as a change. It
     * assumes the stored device has a network config.
     */
    private void setIsDhcpUpdate() {
        if(hardwareTemplate.getNetworkConfig() != null && hardwareTemplate.getNetworkConfig().getDhcpOn() != null) {

            // Only called on the existing-device path, where the id is set.
            if(hardwareUpdateJob.getDeviceId() != null) {
                Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

                if(device == null) {
                    throw new JobThreadException(String.format("Device not found with id (%s)", hardwareUpdateJob.getDeviceId()));
                }

                Boolean deviceDhcpOn = device.getNetworkConfig().getDhcpOn();
                Boolean templateDhcpOn = hardwareTemplate.getNetworkConfig().getDhcpOn();

                if (!templateDhcpOn.equals(deviceDhcpOn)) {
                    isDhcpUpdate = true;
                }
            } else {
                // Without a device id, any DHCP value in the template counts as a change.
                isDhcpUpdate = true;
            }
        }
    }

    /**
     * Checks IPv4 formats, then requires local IPv6 support for any DHCP change. Turning DHCP off
     * also needs a non-blank IP and gateway and a prefix, because turnDhcpOff sends exactly those.
     */
    private void validateDhcpUpdate() {
        Device.DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();

        if(networkConfig != null) {
            Boolean dhcpOn = networkConfig.getDhcpOn();
            // With dhcpOn true, only the DNS formats are checked, because IP and gateway are not
            // sent when DHCP is being enabled.
            validateIp4AddressesIfSet(networkConfig, dhcpOn);

            if(dhcpOn != null) {
                // Validate IPv6 address is available
                if(!NetworkUtils.supportsIPv6()) {
                    throw new JobThreadException("DHCP changes require IPv6 support on local network card.");
                }

                if(!dhcpOn) {
                    if(networkConfig.getIpAddress() == null || networkConfig.getIpAddress().trim().isEmpty()) {
                        throw new JobThreadException("IP address is required when turning DHCP off.");
                    }

                    if(networkConfig.getIpGateway() == null || networkConfig.getIpGateway().trim().isEmpty()) {
                        throw new JobThreadException("IP gateway is required when turning DHCP off.");
                    }

                    if(networkConfig.getNetworkPrefix() == null) {
                        throw new JobThreadException("Network prefix is required when turning DHCP off.");
                    }
                }
            }
        }
    }

    /**
     * Builds the ethernet request. DNS values are always eligible. Static IP, gateway and prefix
     * are included only when no DHCP change is under way, since the DHCP toggle handles those. For
     * example, a DHCP change with only an IP set returns null.
     */
    private ApiGetResponse convertNetworkConnectionTemplateToApiGetResponse() {

        ApiGetResponse apiGetResponse = null;

        Device.DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();


        // Only use "populated" templates
        if(networkConfig != null &&
                (networkConfig.getDnsAddress1() != null ||
                        networkConfig.getDnsAddress2() != null ||
                        (
                                !isDhcpUpdate &&
                                (networkConfig.getIpGateway() != null ||
                                networkConfig.getIpAddress() != null ||
                                networkConfig.getNetworkPrefix() != null)
                        )

                )
            ) {

            apiGetResponse = new ApiGetResponse();

            apiGetResponse.setData(new ApiGetResponse.Data());

            ApiGetResponse.Data data = apiGetResponse.getData();

            ApiGetResponse.Conf conf = new ApiGetResponse.Conf();
            data.setConf(conf);

            // set non-null network values only for cleaner network calls/logging
            conf.setNetwork(new ApiGetResponse.Network());

            ApiGetResponse.Network networkResponse = conf.getNetwork();

            networkResponse.setEthernet(new ApiGetResponse.Ethernet());

            ApiGetResponse.Ethernet ethernetResponse = networkResponse.getEthernet();

            // Template DNS 1 and 2 map to the hardware's dnsAddress0 and dnsAddress1. A null value
            // is copied as null.
            ethernetResponse.setDnsAddress0(networkConfig.getDnsAddress1());
            ethernetResponse.setDnsAddress1(networkConfig.getDnsAddress2());

            if(!isDhcpUpdate) {

                ethernetResponse.setIp4GW(networkConfig.getIpGateway());

                // A single address entry is sent when either the IP or the prefix is set. The
                // other field may be null.
                if (networkConfig.getIpAddress() != null || networkConfig.getNetworkPrefix() != null) {

                    ApiGetResponse.Address address = new ApiGetResponse.Address();
                    address.setAddress(networkConfig.getIpAddress());
                    address.setPrefix(networkConfig.getNetworkPrefix());

                    List<ApiGetResponse.Address> addresses = new ArrayList<>();
                    addresses.add(address);

                    ethernetResponse.setIpv4Addresses(addresses);
                }
            }
        }
        return apiGetResponse;
    }


    /**
     * Builds a request holding only HTTP enabled and the two ports, or returns null when the
     * template sets none of them.
     */
    private ApiGetResponse convertHttpConnectionTemplateToApiGetResponse() {

        ApiGetResponse apiGetResponse = null;

        Device.DeviceHttpConfig httpConfig = hardwareTemplate.getHttpConfig();

            // Only use "populated" templates
        if(httpConfig != null &&
           (
                httpConfig.getHttpEnabled() != null ||
                httpConfig.getHttpPort() != null ||
                httpConfig.getHttpsPort() != null
            )
        ) {

            apiGetResponse = new ApiGetResponse();

            apiGetResponse.setData(new ApiGetResponse.Data());

            ApiGetResponse.Data data = apiGetResponse.getData();

            ApiGetResponse.Conf conf = new ApiGetResponse.Conf();
            data.setConf(conf);

            // add http connection values only
            conf.setHttp(new ApiGetResponse.Http());

            ApiGetResponse.Http httpResponse = conf.getHttp();

            httpResponse.setHttpEnabled(httpConfig.getHttpEnabled());
            httpResponse.setHttpPort(httpConfig.getHttpPort());
            httpResponse.setHttpsPort(httpConfig.getHttpsPort());
        }
        return apiGetResponse;
    }


    /**
     * Converts one template SNMP v3 user. Auth and privacy types are lower-cased, so "SHA" becomes
     * "sha", and "AES128" becomes "aes128" and is then sent as "aes". Password-set flags are
     * raised only for non-blank passwords.
     */
    private ApiGetResponse.SnmpV3User convertSnmpV3ConfigTemplateToApiGetResponseSnmpV3User(
            Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config
            ) {

        ApiGetResponse.SnmpV3User snmpV3User = new ApiGetResponse.SnmpV3User();

        snmpV3User.setUsername(snmpV3Config.getUserName() );
        snmpV3User.setAuthType(snmpV3Config.getAuthProtocol() != null ? snmpV3Config.getAuthProtocol().toLowerCase() : null);
        snmpV3User.setAuthPassword(snmpV3Config.getAuthPassword());

        // Set password set to true if password not blank
        if(snmpV3Config.getAuthPassword() != null && !snmpV3Config.getAuthPassword().trim().isEmpty()) {
            snmpV3User.setAuthPasswordSet(true);
        }

        String privacyProtocol = snmpV3Config.getPrivacyProtocol() != null?  snmpV3Config.getPrivacyProtocol().toLowerCase() : null;

        // if user selected AES128 priv protocol, send "aes" instead
        if("aes128".equals(privacyProtocol)) {
            privacyProtocol = "aes";
        }

        snmpV3User.setPrivType(privacyProtocol);
        snmpV3User.setPrivPassword(snmpV3Config.getPrivacyPassword());

        // Set password set to true if password not blank
        if(snmpV3Config.getPrivacyPassword() != null && !snmpV3Config.getPrivacyPassword().trim().isEmpty()) {
            snmpV3User.setPrivPasswordSet(true);
        }

        return snmpV3User;
    }

    private ApiGetResponse.SnmpTarget convertSnmpTargetTemplateToApiGetResponseSnmpTarget(
            Device.DeviceSnmpConfig.DeviceSnmpTrapTarget snmpTarget) {

        ApiGetResponse.SnmpTarget snmpTargetApiGetResponse = new ApiGetResponse.SnmpTarget();

        snmpTargetApiGetResponse.setIpAddress(snmpTarget.getIpAddress());
        // The raw template version is set first and then overwritten for the three recognised
        // values, so any other value is passed through unchanged.
        snmpTargetApiGetResponse.setTrapVersion(snmpTarget.getVersion() );

        // Map template trap versions V1/V2C/V3 (case-insensitive) to hardware values 1/2c/3
        String trapTargetVersionTemplate = snmpTarget.getVersion();

        // Matching ignores case, so "v2c" and "V2C" both become "2c".
        if("V1".equalsIgnoreCase(trapTargetVersionTemplate)) {
            snmpTargetApiGetResponse.setTrapVersion("1");
        } else if("V2C".equalsIgnoreCase(trapTargetVersionTemplate)) {
            snmpTargetApiGetResponse.setTrapVersion("2c");
        } else if("V3".equalsIgnoreCase(trapTargetVersionTemplate)) {
            snmpTargetApiGetResponse.setTrapVersion("3");
        }

        return snmpTargetApiGetResponse;

    }

    /**
     * Returns null for null input. Otherwise it copies the name, password and the three permission
     * flags as they are, nulls included.
     */
    private ApiGetResponse.User convertHttpUserTemplateToApiGetResponseUser(
            Device.DeviceHttpConfig.DeviceHttpUser httpUser) {

        ApiGetResponse.User user = null;

        if(httpUser != null) {
            user = new ApiGetResponse.User();

            user.setUsername(httpUser.getUserName());
            user.setPassword(httpUser.getPassword());
            user.setEnabled(httpUser.getIsEnabled());
            user.setAdmin(httpUser.getIsAdmin());
            user.setControl(httpUser.getIsControl());
        }

        return user;
    }

    /**
     * Only the email address is carried, as the target's name. Hardware lookups for this target
     * therefore match by address.
     */
    private ApiGetResponse.EmailTarget convertEmailTargetTemplateToApiGetResponseEmailTarget(
            Device.DeviceEmailConfig.DeviceEmailTarget emailTarget) {

        ApiGetResponse.EmailTarget apiEmailTarget = null;

        if(emailTarget != null) {
            apiEmailTarget = new ApiGetResponse.EmailTarget();

            apiEmailTarget.setName(emailTarget.getEmailAddress());
        }

        return apiEmailTarget;
    }

    /**
     * Waits 15 s, then retries the admin read until 60 s pass. It sleeps 5 s only after an
     * exception, so a null result without an exception retries at once. On timeout it rethrows the
     * last saved exception.
     */
    private Hardware getHardwareAfterReset() throws Exception {

        Hardware hardware = null;
        Exception exception = null;

        // Sleep 15 seconds - and if still have an exception, sleep for 5 seconds and try again
        Thread.sleep(RESET_INITIAL_WAIT_INTERVAL);

        long endTime = System.currentTimeMillis() + RESET_TIMEOUT;

        while (System.currentTimeMillis() < endTime) {

            // Cancellation is honoured before each attempt, including during the 60 s retry
            // window.
            checkInterrupted();

            try {
                hardware = hardwareService.getIpScanHardwareWithAdmin(hardwareWithConnectionSettings, hardwareHttpDao);
                if(hardware != null) {
                    break;
                }
            } catch (Exception ex) {
                // save for later if needed
                exception = ex;

                // sleep then try again
                Thread.sleep(RESET_WAIT_INTERVAL);
            }
        }

        if(hardware == null) {

            EvoLogger.warning(
                    String.format("Could not communicate with the hardware after sending partial reset request.  Timed out after retrying for %d seconds.",
                                  RESET_TIMEOUT/1000));
            // Throws the last exception seen, so the caller's message names the most recent
            // failure.
            throw exception;
        }

        return hardware;
    }


    /**
     * Same retry shape for GDP after DHCP on: wait 5 s, then look the MAC up until 60 s pass,
     * sleeping 5 s after each exception and rethrowing the last one on timeout.
     */
    private Hardware getHardwareAfterGdpInitDhcpOn(String macAddress) throws Exception {
        Hardware hardware = null;
        Exception exception = null;

        // Sleep 5 seconds - and if still have an exception, sleep for 5 seconds and try again
        Thread.sleep(GDP_DHCP_ON_INITIAL_WAIT_INTERVAL);

        long endTime = System.currentTimeMillis() + GDP_DHCP_ON_TIMEOUT;

        while (System.currentTimeMillis() < endTime) {

            checkInterrupted();

            try {
                hardware = hardwareService.getGdpHardware(macAddress, getGdpAddrList(macAddress));
                if(hardware != null) {
                    break;
                }
            } catch (Exception ex) {
                // save for later if needed
                exception = ex;

                // sleep then try again
                Thread.sleep(GDP_DHCP_ON_WAIT_INTERVAL);
            }
        }

        if(hardware == null) {

            EvoLogger.warning(
                    String.format("Could not communicate with the hardware after sending GDP DHCP On request. Timed out after retrying for %d seconds.",
                            GDP_DHCP_ON_TIMEOUT/1000));
            throw exception;
        }

        return hardware;
    }

    /**
     * Stores connection info on the template obtained from the job, then saves the job details so
     * the info is persisted with the job.
     */
    private void updateJobWithConnectionInfo(Device.ConnectionInfo connectionInfo) {

        // Update hardwareTemplate with connection info
        hardwareTemplate.setConnectionInfo(connectionInfo);

        jobDetailsService.updateJobDetails(hardwareUpdateJob);
    }

    /**
     * Requires connection info flagged as successful and then an admin login. Otherwise the
     * message comes from the connection info, or from generic text chosen by isDeviceCreated, for
     * example "Lost connection to hardware" when it is true.
     */
    private void validateScanResults(Hardware scanResultsHardware, boolean isDeviceCreated) {

        String errorMessage = null;

        if(scanResultsHardware != null && scanResultsHardware.getConnectionInfo() != null) {

            Device.ConnectionInfo connectionInfo = scanResultsHardware.getConnectionInfo();

            // If connection was not successful, throw exception
            if (connectionInfo.getConnectionSuccessful() != null && connectionInfo.getConnectionSuccessful()) {

                // A successful connection can still fail here if the credentials did not give
                // admin access.
                validateAdminLogin(scanResultsHardware);

            } else {
                // Set error message to connection message if set in connection info, else set to generic error message
                if (connectionInfo.getConnectionMessage() != null && !connectionInfo.getConnectionMessage().trim().isEmpty()) {
                    errorMessage = connectionInfo.getConnectionMessage();
                } else {
                    errorMessage = isDeviceCreated ? "Lost connection to hardware" : "Error establishing connection to hardware";
                }
                throw new JobThreadException(errorMessage);
            }
        } else {
            errorMessage = isDeviceCreated ? "Lost connection to hardware" : "Error establishing connection to hardware";
            throw new JobThreadException(errorMessage);
        }
    }

    /**
     * A USER account type gives "Unauthorized". Any other non-ADMIN value, including an unmatched
     * or null one, gives "Login failed". primaryAdminUser must be set, because its name is in both
     * messages.
     */
    private void validateAdminLogin(Hardware scanResultsHardware) {

        String errorMessage = null;


        // Verify admin account type is set and login is admin
        BaseConnectionInfoDto.AccountType accountType = BaseConnectionInfoDto.AccountType.lookup(scanResultsHardware.getConnectionInfo()
                .getAccountType());

        // Checked before the general non-ADMIN case so that a valid but underprivileged login gets
        // the more specific message.
        if (BaseConnectionInfoDto.AccountType.USER == accountType) {
            errorMessage = String.format("Unauthorized - admin access denied for username: %s", primaryAdminUser.getUserName());
        }

        else if (BaseConnectionInfoDto.AccountType.ADMIN != accountType) {
            errorMessage = String.format("Login failed - invalid credentials for username: %s", primaryAdminUser.getUserName());
        }

        if(errorMessage != null) {
            throw new JobThreadException(errorMessage);
        }
    }

    /**
     * Blank addresses are skipped. An address equal to currentIpAddress is also skipped, so
     * keeping a device's own IP is not a duplicate. Passing null as current makes any stored match
     * fail.
     */
    private void validateNewIpAddress(String newIpAddress, String currentIpAddress) {
        // Validate IP Address does not already exist in database
        if(newIpAddress != null && !newIpAddress.trim().isEmpty()) {
            if(!newIpAddress.equals(currentIpAddress)) {
                if(deviceService.getIpAddresses().contains(newIpAddress)) {
                    throw new JobThreadException(
                            String.format("A device with IP address (%s) already exists in the database.", newIpAddress));
                }
            }
        }
    }

    /**
     * Runs in this order: device exists, model and firmware allowed, primary admin present,
     * hardware MAC matches the record. The record is then reloaded to check users, SNMP v3 and
     * network fields against the template. InvalidParameterException and HardwareException are
     * rewrapped by doRun.
     */
    private void validateHardwareUpdate(String hardwareOperationName) {

        // Validate device exists
        Device device = deviceService.getDeviceById(hardwareUpdateJob.getDeviceId(), context);

        if(device == null) {
            throw new JobThreadException(String.format("Device not found with id (%d)", hardwareUpdateJob.getDeviceId()));
        }

        // Verify model and firmware version can be supported by using rest interface
        validateHardwareUpdateModelAndFirmwareVersion(hardwareOperationName);

        // Validate a primary admin exists
        hardwareService.validatePrimaryAdminExists(hardwareWithConnectionSettings);

        // Request Macaddress, validate hardware exists
        hardwareService.validateHardwareMacMatchesDatabase(device.getId(), hardwareHttpDao, context);

        // Pull current values from database
        Device deviceCopy = deviceService.getDeviceById(device.getId(), context);
        // The reloaded record gives the stored users, DNS, trap targets and IP that the template
        // is compared against.
        Hardware databaseHardware = deviceService.convertToHardware(deviceCopy);

        if(hardwareTemplate.getHttpConfig() != null) {
            validateHttpUsersOnHardwareUpdate(databaseHardware, hardwareTemplate, batchUpdateListMode);
        }

        if(hardwareTemplate.getSnmpConfig() != null) {
            validateSnmpV3ConfigsOnHardwareUpdate(databaseHardware, hardwareTemplate);
        }

        // If DHCP is being set, ip address can be null or set
        if(isDhcpUpdate) {
            // During a DHCP change the IP may be blank, so validateDhcpUpdate applies the
            // DHCP-specific rules instead.
            validateDhcpUpdate();
        }
        // else DHCP setting unchanged, thus ip settings may be set in template
        else {
            Device.DeviceNetworkConfig networkConfig = hardwareTemplate.getNetworkConfig();
            if(networkConfig != null) {

                // Validate ip addresses
                validateIp4AddressesIfSet(networkConfig, false);

                // Validate new ip address is not already defined in the database
                String newIpAddress = networkConfig.getIpAddress();

                // If new ip address set, validate it doesn't already exist in the database
                if(newIpAddress != null && !newIpAddress.trim().isEmpty()) {
                    // Compared with the stored IP, so re-sending the current address is allowed.
                    String currentIpAddress = databaseHardware.getNetworkConfig().getIpAddress();

                    validateNewIpAddress(newIpAddress, currentIpAddress);
                }

                // Validate dns addresses for dns address #2 being set without dns address #1
                validateDnsAddressesOnHardwareUpdate(databaseHardware, networkConfig);
            }
        }
    }

    /**
     * dhcpOn is unboxed, and when it is false IP and gateway formats are checked too. The update
     * path passes false, so with DHCP unchanged all four formats are checked.
     */
    private void validateIp4AddressesIfSet(Device.DeviceNetworkConfig networkConfig, Boolean dhcpOn) {

        if(networkConfig != null) {
            // these must be set when not in dhcp mode
            if(!dhcpOn) {
                validateIp4AddressIfSet(networkConfig.getIpAddress(), "IP");
                validateIp4AddressIfSet(networkConfig.getIpGateway(), "gateway");
            }

            // these can be set in any mode
            validateIp4AddressIfSet(networkConfig.getDnsAddress1(), "DNS");
            validateIp4AddressIfSet(networkConfig.getDnsAddress2(), "DNS");
        }
    }

    /**
     * Blank values are skipped. An invalid one throws, for example "Invalid gateway address
     * format." for the gateway.
     */
    private void validateIp4AddressIfSet(String ipAddress, String ipAddressName) {

        if(ipAddress != null && !ipAddress.trim().isEmpty()) {
            if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
                throw new JobThreadException(String.format("Invalid %s address format.", ipAddressName));
            }
        }
    }

    /**
     * Device-only applies only to the one model compared here when its firmware compares below
     * "2.1" or cannot be compared. For example, "2.0" gives a negative result and device-only
     * mode, while "2.1" gives 0 and a full update.
     */
    private boolean isDeviceOnlyUpdateAllowed() {

        String levelTwoReleaseUpgradeVersion = "2.1";

        boolean deviceOnly = false;

        if(DeviceModel.GEIST_UPGRADEABLE_SERIES_V1.getDisplayName().equals(hardwareWithConnectionSettings.getModel())) {
            // Validate firmware version
            Integer result = HardwareService.compareFirmwareVersion(hardwareWithConnectionSettings.getFirmwareVersion(), levelTwoReleaseUpgradeVersion);

            // Device only if compareVersion() returns null (bad input) or the version is less than 2.1
            if(result == null || result < 0) {
                deviceOnly = true;
            }
        }
        return deviceOnly;
    }

    /**
     * Each model has its own firmware floor ("2.1", "3.0", "4.3.2"), and every model must also
     * support REST. For example, a failed floor during reboot gives "Hardware reboot not supported
     * for this firmware version."
     */
    private void validateHardwareUpdateModelAndFirmwareVersion(String hardwareOperationName) {

        String levelTwoReleaseUpgradeVersion = "2.1";
        String watchDogUpgradeVersion_15_100 = "3.0";
        String resetMinUpgradeVersion_R4 = "4.3.2";

        String errorMessagePrefix = "Hardware ";
        String errorMessageNotSupportedSuffix = " not supported for this model.";
        String errorMessageNotSupporteFWdSuffix = " not supported for this firmware version.";

        // Geist Upgradeable v1 requires firmware version >= 2.1
        if(DeviceModel.GEIST_UPGRADEABLE_SERIES_V1.getDisplayName().equals(hardwareWithConnectionSettings.getModel())) {

            // Validate firmware version
            Integer result = HardwareService.compareFirmwareVersion(hardwareWithConnectionSettings.getFirmwareVersion(), levelTwoReleaseUpgradeVersion);

            // Raise exception if compareVersion() returns null (bad input) or the version is less than 2.1
            if(result == null || result < 0) {
                throw new JobThreadException(errorMessagePrefix + hardwareOperationName + errorMessageNotSupporteFWdSuffix);
            }
        }

        // Geist Watchdog 15 & Geist Watchdog 100 require firmware version >= 3.0
        if(    DeviceModel.GEIST_WATCHDOG_15.getDisplayName().equals(hardwareWithConnectionSettings.getModel()) ||
                DeviceModel.GEIST_WATCHDOG_100.getDisplayName().equals(hardwareWithConnectionSettings.getModel())) {

            // Validate firmware version
            Integer result = HardwareService.compareFirmwareVersion(hardwareWithConnectionSettings.getFirmwareVersion(), watchDogUpgradeVersion_15_100);

            // Raise exception if compareVersion() returns null (bad input) or the version is less than 3.0
            if(result == null || result < 0) {
                throw new JobThreadException(errorMessagePrefix + hardwareOperationName + errorMessageNotSupporteFWdSuffix);
            }
        }

        if(DeviceModel.GEIST_R_SERIES_V4.getDisplayName().equals(hardwareWithConnectionSettings.getModel())) {

            // Validate firmware version
            Integer result = HardwareService.compareFirmwareVersion(hardwareWithConnectionSettings.getFirmwareVersion(), resetMinUpgradeVersion_R4);

            // Raise exception if compareVersion() returns null (bad input) or the version is less than 4.3.2
            if(result == null || result < 0) {
                throw new JobThreadException(errorMessagePrefix + hardwareOperationName + errorMessageNotSupporteFWdSuffix);
            }


        }

        // This runs for every model, including those that passed a firmware floor above.
        if(!HardwareService.hardwareSupportsRest(DeviceModel.lookup(hardwareWithConnectionSettings.getModel()))) {
            throw new JobThreadException(errorMessagePrefix + hardwareOperationName + errorMessageNotSupportedSuffix);
        }
    }

    /**
     * DNS #2 is rejected only when it is non-blank, the record has no DNS #2, and DNS #1 is either
     * blank in the template or absent from both. For example, an empty record with a template
     * holding only DNS #2 fails, while a record with DNS #1 passes.
     */
    private void validateDnsAddressesOnHardwareUpdate(Hardware hardware, Device.DeviceNetworkConfig networkConfig) {


        if(networkConfig != null) {
            if (networkConfig.getDnsAddress2() != null) {

                boolean templateDns1IsSet = networkConfig.getDnsAddress1() != null &&
                        networkConfig.getDnsAddress1() != null;

                // An empty or whitespace DNS #1 in the template counts as clearing it, so it
                // cannot support a DNS #2.
                boolean templateDns1IsBlank = templateDns1IsSet && networkConfig.getDnsAddress1().trim().isEmpty();

                boolean databaseDns1IsSet = hardware != null && hardware.getNetworkConfig() != null &&
                        hardware.getNetworkConfig().getDnsAddress1() != null;

                boolean databaseDns2IsSet = hardware != null && hardware.getNetworkConfig() != null &&
                        hardware.getNetworkConfig().getDnsAddress2() != null;

                boolean templateDns2IsSet = networkConfig.getDnsAddress2() != null &&
                        !networkConfig.getDnsAddress2().trim().isEmpty();


                if (templateDns2IsSet && !databaseDns2IsSet &&
                        (templateDns1IsBlank || (!templateDns1IsSet && !databaseDns1IsSet))) {

                    throw new InvalidParameterException("Dns address #2 cannot be set without dns address #1 being set or previously added");
                }
            }
        }
    }

    /**
     * Collects the stored primary admin, the non-deletable users and all stored names, then checks
     * each template user against the list mode. It also enforces that the primary admin keeps
     * admin rights and stays enabled, that non-deletable users gain no admin or control rights or
     * password, and that REPLACE keeps both kinds while DELETE removes neither.
     */
    private void validateHttpUsersOnHardwareUpdate(Hardware databaseHardware, Hardware templateHardware, DeviceService.BatchUpdateListMode batchUpdateListMode) {

        Device.DeviceHttpConfig.DeviceHttpUser primaryAccountLockedUser = null;
        // Stored users flagged as not deletable, keyed by name, are treated as the guest account
        // in the checks below.
        Map<String, Device.DeviceHttpConfig.DeviceHttpUser> guestAccountLockedUser = new HashMap<>();

        List<String> userNameList = new ArrayList<>();

        if (databaseHardware != null && databaseHardware.getHttpConfig() != null && databaseHardware.getHttpConfig().getHttpUsers() != null) {
            for (Device.DeviceHttpConfig.DeviceHttpUser databaseUser : databaseHardware.getHttpConfig().getHttpUsers()) {
                if (databaseUser.getIsPrimaryAdmin() != null && databaseUser.getIsPrimaryAdmin()) {
                    primaryAccountLockedUser = databaseUser;
                }
                if (databaseUser.getIsDeletable() != null && !databaseUser.getIsDeletable()) {
                    guestAccountLockedUser.put(databaseUser.getUserName(), databaseUser);
                }

                userNameList.add(databaseUser.getUserName());
            }
        }

        if (templateHardware != null && templateHardware.getHttpConfig() != null && templateHardware.getHttpConfig().getHttpUsers() != null) {

            boolean containsPrimaryAdmin = false;
            boolean containsGuest = false;

            for (Device.DeviceHttpConfig.DeviceHttpUser templateUser : templateHardware.getHttpConfig().getHttpUsers()) {

                // cannot add existing user
                if (DeviceService.BatchUpdateListMode.ADD == batchUpdateListMode &&
                    templateUser.getUserName() != null && userNameList.contains(templateUser.getUserName())) {
                    // Each mode has its own existence rule. ADD needs a new name, while DELETE and
                    // UPDATE need a stored one. A user with a null name skips these checks.
                    throw new InvalidParameterException(String.format("Cannot add a user (%s) that already exists.", templateUser.getUserName()));
                }

                // cannot delete non-existing user
                if (DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode &&
                    templateUser.getUserName() != null && !userNameList.contains(templateUser.getUserName())) {
                    throw new InvalidParameterException(String.format("Cannot delete a user (%s) that doesn't exist.", templateUser.getUserName()));
                }

                // cannot update non-existing user
                if (DeviceService.BatchUpdateListMode.UPDATE == batchUpdateListMode &&
                        templateUser.getUserName() != null && !userNameList.contains(templateUser.getUserName())) {
                    throw new InvalidParameterException(String.format("Cannot update a user (%s) that doesn't exist.", templateUser.getUserName()));
                }

                // Cannot set is primary admin = true on non-primary admin user
                if (templateUser.getIsPrimaryAdmin() != null &&
                        templateUser.getIsPrimaryAdmin() &&
                        primaryAccountLockedUser != null &&
                        !primaryAccountLockedUser.getUserName().equals(templateUser.getUserName())) {

                    // With a stored primary admin, no other user may be flagged primary, and the
                    // stored one may not be unflagged.
                    throw new InvalidParameterException("Cannot change which user is the primary admin account.");
                }

                // Cannot set is primary admin = false on an existing primary admin user
                if (templateUser.getIsPrimaryAdmin() != null &&
                        !templateUser.getIsPrimaryAdmin() &&
                        primaryAccountLockedUser != null &&
                        primaryAccountLockedUser.getUserName().equals(templateUser.getUserName())) {

                    throw new InvalidParameterException("Cannot change which user is the primary admin account.");
                }

                // Primary admin user cannot lose admin permissions or be disabled
                if (primaryAccountLockedUser != null &&
                    primaryAccountLockedUser.getUserName().equals(templateUser.getUserName())) {

                    // A user that is both primary admin and non-deletable is handled only as
                    // primary admin, because the guest checks are in the else branch.
                    containsPrimaryAdmin = true;

                    if (templateUser.getIsAdmin() != null) {
                            if (!templateUser.getIsAdmin()) {
                                throw new InvalidParameterException("The primary admin account must have admin permissions.");
                            }
                    }

                    if (templateUser.getIsEnabled() != null) {
                            if (!templateUser.getIsEnabled()) {
                                throw new InvalidParameterException("The primary admin account cannot be disabled.");
                            }
                    }
                }

                // Guest user cannot be given admin/control permissions or a password
                else if (guestAccountLockedUser.containsKey(templateUser.getUserName())) {

                    containsGuest = true;

                    if (guestAccountLockedUser.containsKey(templateUser.getUserName())) {
                        if (templateUser.getIsAdmin() != null) {
                            if (templateUser.getIsAdmin()) {
                                throw new InvalidParameterException("The guest account cannot be given admin permissions.");
                            }
                        }

                        if (templateUser.getIsControl() != null) {
                            if (templateUser.getIsControl()) {
                                throw new InvalidParameterException("The guest account cannot be given control permissions.");
                            }
                        }

                        // Guest password cannot be set
                        if (templateUser.getPassword() != null) {
                            if (!templateUser.getPassword().trim().isEmpty()) {
                                throw new InvalidParameterException("The guest account cannot be given a password.");
                            }
                            // blank password is treated as not set
                            else {
                                // Changes the template in place. A blank guest password becomes
                                // null, so later conversion sends no password.
                                templateUser.setPassword(null);
                            }
                        }
                    }
                }
            }

            // Must contain at least primary user
            if (DeviceService.BatchUpdateListMode.REPLACE == batchUpdateListMode &&
                    !containsPrimaryAdmin) {

                // If the record has no primary admin, containsPrimaryAdmin stays false and every
                // REPLACE fails here.
                throw new InvalidParameterException("The primary admin account cannot be removed.");
            }

            // Must contain guest user
            if (DeviceService.BatchUpdateListMode.REPLACE == batchUpdateListMode &&
                    !containsGuest) {

                throw new InvalidParameterException("The guest account cannot be removed.");
            }

            // Cannot delete primary user account if exists
            if (DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode &&
                     containsPrimaryAdmin) {

                throw new InvalidParameterException("The primary admin account cannot be removed.");
            }

            // Cannot delete guest account if exists
            if (DeviceService.BatchUpdateListMode.DELETE == batchUpdateListMode &&
                    containsGuest) {

                throw new InvalidParameterException("The guest account cannot be removed.");
            }
        }
    }

    /**
     * Checks the read, write and trap v3 users in turn, then the trap-target order, all against
     * the stored record.
     */
    private void validateSnmpV3ConfigsOnHardwareUpdate(Hardware databaseHardware, Hardware templateHardware) {

        if(databaseHardware != null && templateHardware != null && templateHardware.getSnmpConfig() != null) {
            DeviceModel deviceModel = DeviceModel.lookup(databaseHardware.getModel());

            validateSnmpV3ConfigOnHardwareUpdate(templateHardware.getSnmpConfig().getSnmpV3ReadUser(), deviceModel);

            validateSnmpV3ConfigOnHardwareUpdate(templateHardware.getSnmpConfig().getSnmpV3WriteUser(), deviceModel);

            validateSnmpV3ConfigOnHardwareUpdate(templateHardware.getSnmpConfig().getSnmpV3TrapUser(), deviceModel);

            validateSnmpTrapTargetsOnHardwareUpdate(databaseHardware, templateHardware.getSnmpConfig());
        }
    }

    /**
     * Privacy without authentication is rejected only when the auth lookup returns NONE. A null
     * lookup result passes this check. Both passwords must be at least 8 characters, and DES is
     * refused when the DAO's isBlackbird reports true.
     */
    private void validateSnmpV3ConfigOnHardwareUpdate(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config, DeviceModel deviceModel) {

        if(snmpV3Config != null) {
            SnmpV3Authentication snmpV3Authentication = SnmpV3Authentication.lookup(snmpV3Config.getAuthProtocol());
            SnmpV3Privacy     snmpV3Privacy        = SnmpV3Privacy.lookup(snmpV3Config.getPrivacyProtocol());

            if(snmpV3Privacy != null && SnmpV3Privacy.NONE != snmpV3Privacy &&
                    SnmpV3Authentication.NONE == snmpV3Authentication) {

                throw new InvalidParameterException("Authentication type is required when privacy type is set.");
            }

            // min auth password length
            if(snmpV3Config.getAuthPassword() != null && snmpV3Config.getAuthPassword().length() < SNMP_V3_MIN_PASSWORD_LENGTH) {
                throw new InvalidParameterException(String.format("SNMP v3 Auth password must be at least %d characters long.", SNMP_V3_MIN_PASSWORD_LENGTH));
            }

            // min privacy password length
            if(snmpV3Config.getPrivacyPassword() != null && snmpV3Config.getPrivacyPassword().length() < SNMP_V3_MIN_PASSWORD_LENGTH) {
                throw new InvalidParameterException(String.format("SNMP v3 Privacy password must be at least %d characters long.", SNMP_V3_MIN_PASSWORD_LENGTH));
            }

            // blackbird not support DES
            if(SnmpV3Privacy.DES.equals(snmpV3Privacy) && hardwareHttpDao.isBlackbird()) {
                throw new InvalidParameterException("DES privacy type is not supported on Upgradeable v1 and Watchdog 15/100 models.");
            }
        }
    }

    /**
     * Same rule as the DNS check: trap #2 needs trap #1 non-blank in the template, or already
     * stored, unless trap #2 is stored already.
     */
    private void validateSnmpTrapTargetsOnHardwareUpdate(Hardware databaseHardware, Device.DeviceSnmpConfig templateSnmpConfig) {

        if(templateSnmpConfig != null) {
            if (templateSnmpConfig.getTrapTarget2() != null) {

                boolean templateTrap1IsSet = templateSnmpConfig.getTrapTarget1() != null &&
                        templateSnmpConfig.getTrapTarget1().getIpAddress() != null;

                boolean templateTrap1IsBlank = templateTrap1IsSet && templateSnmpConfig.getTrapTarget1().getIpAddress().trim().isEmpty();

                boolean databaseTrap1IsSet = databaseHardware != null && databaseHardware.getSnmpConfig() != null &&
                        databaseHardware.getSnmpConfig().getTrapTarget1() != null &&
                        databaseHardware.getSnmpConfig().getTrapTarget1().getIpAddress() != null;

                boolean database2IsSet = databaseHardware != null && databaseHardware.getSnmpConfig() != null &&
                        databaseHardware.getSnmpConfig().getTrapTarget2() != null &&
                        databaseHardware.getSnmpConfig().getTrapTarget2().getIpAddress() != null;

                boolean templateTrap2IsSet = templateSnmpConfig.getTrapTarget2().getIpAddress() != null &&
                        !templateSnmpConfig.getTrapTarget2().getIpAddress().trim().isEmpty();


                if (templateTrap2IsSet && !database2IsSet &&
                        (templateTrap1IsBlank || (!templateTrap1IsSet && !databaseTrap1IsSet))) {

                    throw new InvalidParameterException("Snmp trap #2 cannot be set without trap #1 being set or previously added");
                }
            }
        }

    }

    /**
     * Takes the user flagged as primary admin. If there is none and updateExisting is true, it
     * promotes the first admin whose enabled flag is true or null. It assumes an HTTP config is
     * present.
     */
    private void setPrimaryAdminHttpUser(Hardware hardwareToCheck, boolean updateExisting) {
        primaryAdminUser = Hardware.getPrimaryDeviceHttpUser(hardwareToCheck);

        if(updateExisting && primaryAdminUser == null) {

            // Get first admin that is enabled (or if not defined) and set as admin
            List<Device.DeviceHttpConfig.DeviceHttpUser> users = hardwareToCheck.getHttpConfig().getHttpUsers();

            if(users != null) {
                for (Device.DeviceHttpConfig.DeviceHttpUser user : users) {
                    if(user.getIsAdmin() != null && user.getIsAdmin() && (user.getIsEnabled() == null || user.getIsEnabled())) {
                        // Changes the user object in place: primary, not deletable, enabled and
                        // control. The template and the copies made later carry these flags.
                        user.setIsPrimaryAdmin(true);

                        // Set other flags of the primary admin
                        user.setIsDeletable(false);
                        user.setIsEnabled(true);
                        user.setIsControl(true);

                        primaryAdminUser = user;
                        break;
                    }
                }
            }
        }
    }
}
