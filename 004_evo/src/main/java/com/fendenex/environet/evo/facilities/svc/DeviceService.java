/*
 * Manages facility devices: it turns DeviceDto requests into DeviceEntity rows through
 * HibernateDeviceDao inside HibernateTransactionManager transactions, and mirrors each device as a
 * component through niagaraComponentService. Every write runs validateCreateUpdate, then
 * convertToNewEntity or convertToExistingEntity, then setDefaultEntityValues. Creates and updates
 * hold DEVICE_LICENSE_RESERVATION_LOCK, while CSV import, CSV export and template application hold
 * the service's own monitor. Batch and template operations lay a partial DTO over full ones and
 * may queue one VALIDATE_POINTS job batch at the end. A second group of methods serves the
 * hardware Device type: it keeps what a DeviceDto cannot hold as a per-device hardware snapshot
 * and merges Device templates field by field and list by list.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.http.HttpProtocolToUse;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.facilities.data.dto.DeviceHardwareDto;
import com.fendenex.environet.evo.hardware.data.dto.HardwareSnapshotDto;
import com.fendenex.environet.evo.hardware.svc.HardwareSnapshotService;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpClient;
import com.fendenex.common.protocol.snmp.svc.SnmpConfigService;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.BacnetNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusDevicePollConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.ModbusNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.NetworkConfigEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.data.entity.SnmpNetworkConfigEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DeviceService{

	/**
	 * Permission level that callers pass to the Device-type createDevice and updateDevice methods
	 * further down.
	 */
	public enum PermissionGroup {
		REST_USER,
		HARDWARE_USER;
	}
	
	/**
	 * Chooses how processTemplateHttpUsers and processTemplateEmailTargets merge a template's list
	 * into a device's list. HTTP users are matched by user name and e-mail targets by address.
	 * Items added from the template are inserted themselves, not copied, after their id is set to
	 * zero.
	 */
	public enum BatchUpdateListMode {
		
		/**
		 * Add items to the current list that do not already exist. The ID of any added items are set to zero.
		 */
		ADD,
		
		/**
		 * Add items to the current list that do not already exist, and modify items in the current list that have the same key as those in the new list. The ID of any added items are set to zero.
		 */
		UPDATE,
		
		/**
		 * Remove items from the current list that are in the new list.
		 */
		DELETE,
		
		/**
		 * Completely replace the items in the current list with those in the new list. The ID of any added items are set to zero.
		 */
		REPLACE;
	       
	    /**
	     * Case-insensitive lookup that returns null instead of throwing for a null, blank or
	     * unknown name. The blank test trims the name but the lookup itself does not. So "update"
	     * gives UPDATE, while " update " becomes " UPDATE ", which valueOf rejects, and the result
	     * is null.
	     */
	    public static BatchUpdateListMode lookup(String name) {

	        BatchUpdateListMode retVal = null;
	        if ((name != null) && (name.trim().length() > 0)) {
	        	try {
	        		retVal = BatchUpdateListMode.valueOf(BatchUpdateListMode.class, name.toUpperCase());
	        	} catch (Exception e) {
	        		retVal = null;
	        	}
	        }

	        return retVal;
	    }
	}

    /**
     * Shared singleton of cached component status and last-poll values.
     * convertToDtoUsingCachedValues reads device status from it and convertNetworkConfigToDto
     * reads the last successful poll, either from a prefetched CachedValuesDto or with null passed
     * in its place.
     */
    private final CachedValueService cachedValueService = CachedValueService.getInstance();
    private final ContactService contactService;
    /**
     * DAO behind every device row read or written here; each call is given the EntityManager of
     * the transaction it runs in.
     */
    private final HibernateDeviceDao hibernateDeviceDao;
    private final JobBatchService jobBatchService;
    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    @Lazy
    private final AlarmClassService alarmClassService;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final CollectionService collectionService;
    @Lazy
    private final DashboardService dashboardService;
    @Lazy
    private final DeviceCsvParser deviceCsvParser;
    @Lazy
    private final DeviceTemplateMappingService deviceTemplateMappingService;
    @Lazy
    private final DeviceTemplateService deviceTemplateService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final LicenseService licenseService;
    @Lazy
    private final LocationService locationService;
    @Lazy
    private final PointService pointService;

    /**
     * Port that setDefaultEntityValues gives an SNMP device whose port is unset;
     * DEFAULT_MODBUS_PORT plays the same part for Modbus devices.
     */
    public static final int DEFAULT_SNMP_PORT = 161;
    public static final int DEFAULT_MODBUS_PORT = 502;
    /**
     * Community string that setDefaultEntityValues writes into an SNMP config that has none.
     */
    public static final String DEFAULT_SNMP_READ_COMMUNITY  = "public";
    public static final SnmpVersion DEFAULT_SNMP_VERSION    = SnmpVersion.V2C;
    /**
     * Transport that setDefaultEntityValues writes into an SNMP config that has none.
     */
    public static final SnmpTransport DEFAULT_SNMP_TRANSPORT= SnmpTransport.UDP;
    /**
     * Response timeout that setDefaultEntityValues gives non-BACnet devices that leave it unset.
     */
    public static final long DEFAULT_RESPONSE_TIMEOUT = 3000;
    public static final HttpProtocolToUse DEFAULT_HTTP_PROTOCOL_TO_USE = HttpProtocolToUse.HTTP;

    public DeviceService(ContactService contactService,
                         HibernateDeviceDao hibernateDeviceDao,
                         JobBatchService jobBatchService,
                         NiagaraComponentService niagaraComponentService,
                         TemplateChangesService templateChangesSvc,
                         @Lazy AlarmClassService alarmClassService,
                         @Lazy CircuitService circuitService,
                         @Lazy CollectionService collectionService,
                         @Lazy DashboardService dashboardService,
                         @Lazy DeviceCsvParser deviceCsvParser,
                         @Lazy DeviceTemplateMappingService deviceTemplateMappingService,
                         @Lazy DeviceTemplateService deviceTemplateService,
                         @Lazy GroupService groupService,
                         @Lazy LicenseService licenseService,
                         @Lazy LocationService locationService,
                         @Lazy PointService pointService) {

        this.contactService                 =   contactService;
        this.hibernateDeviceDao             =   hibernateDeviceDao;
        this.jobBatchService                =   jobBatchService;
        this.niagaraComponentService        =   niagaraComponentService;
        this.templateChangesSvc             =   templateChangesSvc;
        this.alarmClassService              =   alarmClassService;
        this.circuitService                 =   circuitService;
        this.collectionService              =   collectionService;
        this.dashboardService               =   dashboardService;
        this.deviceCsvParser                =   deviceCsvParser;
        this.deviceTemplateMappingService   =   deviceTemplateMappingService;
        this.deviceTemplateService          =   deviceTemplateService;
        this.groupService                   =   groupService;
        this.licenseService                 =   licenseService;
        this.locationService                =   locationService;
        this.pointService                   =   pointService;
    }

    /**
     * These three OIDs are joined, comma-separated and in this order, into DEFAULT_PING_OIDS. That
     * is the ping OID list setDefaultEntityValues gives an SNMP config that has none set.
     */
    private static final String SYS_DESC_OID                = "1.3.6.1.2.1.1.1.0";
    private static final String SYS_OBJECT_ID_OID           = "1.3.6.1.2.1.1.2.0";
    private static final String SYS_NAME_OID                = "1.3.6.1.2.1.1.5.0";
    private static final String DEFAULT_PING_OIDS           = SYS_DESC_OID + "," + SYS_OBJECT_ID_OID + "," + SYS_NAME_OID;

    /**
     * Defaults filled by setDefaultEntityValues: a device is disabled unless asked otherwise,
     * while its polling is on unless asked otherwise. The hardware-facing createDevice also starts
     * each new device with DEFAULT_DEVICE_ENABLED.
     */
    private static final boolean DEFAULT_DEVICE_ENABLED     = false;
    private static final boolean DEFAULT_POLL_ENABLED       = true;

    private static final String DEFAULT_SNMP_WRITE_COMMUNITY= "public";

    /**
     * Retry count and poll frequency given to non-BACnet network configs that leave them null.
     */
    private static final int DEFAULT_POLL_RETRY_COUNT       = 3;
    private static final long DEFAULT_POLL_FREQUENCY        = 30000;
    /**
     * Monitor held by both createDevice and updateDevice around validation, which includes the
     * device license check, and the save. So within this process no two device creates or updates
     * run between checking and writing at the same time. CSV import calls createDevice while
     * already holding the service's own monitor, so the locks are taken in the order this, then
     * this object.
     */
    private static final Object DEVICE_LICENSE_RESERVATION_LOCK = new Object();

    // Delimiter for laying out enclosure devices in UI
    public static final String ENCLOSURE_LAYOUT_DELIMITER = ",";

    /**
     * Determines if device exists in the db
     *
     * @return true if it exists, false if not
     */
    public boolean deviceExists(String id) {
        // Opens its own transaction; code already inside one should call deviceExistsInTransaction
        // with its EntityManager instead.
        return HibernateTransactionManager.executeAndReturn(em -> deviceExistsInTransaction(id, em));
    }

    public boolean deviceExistsInTransaction(String id, EntityManager em) {
        return hibernateDeviceDao.existsById(id, em);
    }

    /**
     * Creates devices
     *
     * @param deviceDtos - list of device to be created
     * @param sourceId - the device to use as a template for the created devices
     *
     * @return BatchResultDto of the entities create in DB
     */
    public BatchResultDto createDevices(List<DeviceDto> deviceDtos, String sourceId, boolean validatePoints) {
        BatchResultDto batchResultDto = new BatchResultDto();
        int numProcessed = 0;
        List<DeviceDto> devicesToApplyPoints = new ArrayList<>();

        // A null or empty list is refused before anything is created. After that, numberMatched
        // counts every input and numberProcessed counts only the devices actually created.
        if(CollectionUtils.isEmpty(deviceDtos)){
            throw new InvalidParameterException(MessageKeys.DEVICE_NO_DEFINITIONS);
        }

        batchResultDto.setNumberMatched(deviceDtos.size());

        // create a new template out of the device
        DeviceTemplateDto deviceTemplateDto = null;

        // With a source device, its settings, dashboard and name are exported as a template once.
        // That single system template is then set on every input, so each device is built from the
        // source's template plus its own fields.
        if(sourceId != null) {
            DeviceDto deviceTemplate = getDeviceAsTemplate(sourceId, true);
            if(deviceTemplate == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceId);
            }

            deviceTemplateDto = deviceTemplateService.createSystemTemplateFromDeviceDto(deviceTemplate);
        }

        // Each device is created in its own transaction by createDevice. A failure is recorded
        // against the device name with a null id and the loop goes on, so devices created earlier
        // in the list stay created.
        for(DeviceDto d : deviceDtos) {
            try {
                if(deviceTemplateDto != null) {
                    d.setDeviceTemplate(deviceTemplateDto);
                }
                // submitJob is false, so createDevice queues nothing; devices that need point
                // validation are gathered and sent as one job batch after the loop.
                DeviceDto created = createDevice(d, validatePoints, false);
                if(validatePoints) {
                    devicesToApplyPoints.add(created);
                }

                batchResultDto.getResults().add(created);
                batchResultDto.addInfoMessage(String.valueOf(created.getId()), created.getName(), "Successfully created device");
                numProcessed++;
            }
            catch (Exception ex) {
                // Falls back to the localized unknown-error text when the exception carries no
                // message.
                String errorMessage = ex.getMessage() == null ?
                        LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
                        : ex.getLocalizedMessage();

                batchResultDto.addErrorMessage(null, d.getName(), errorMessage);
                EvoLogger.warning("Error creating device: " + errorMessage, ex);
            }
        }

        // No batch is made when nothing was gathered or none of the gathered devices has a device
        // template; jobBatchId then stays unset on the result.
        JobBatchDto jobBatchDto =
                submitValidatePointsJobBatch(
                        devicesToApplyPoints, LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
        if(jobBatchDto != null) {
            batchResultDto.setJobBatchId(jobBatchDto.getId());
        }

        batchResultDto.setNumberProcessed(numProcessed);

        return batchResultDto;
    }

    /**
     * Gets device by device Id
     *
     * @param id - Id of the device to be gotten
     * @return the device if exists, else return null
     */
    public DeviceDto getDevice(String id){
        return HibernateTransactionManager.executeAndReturn(em -> getDeviceInTransaction(id, em));
    }

    /**
     * Full (non-minimal) conversion. An unknown id returns null rather than throwing; callers such
     * as pingDevice and copyDevicePointConfig turn that null into DEVICE_ID_NOT_FOUND.
     */
    DeviceDto getDeviceInTransaction(String id, EntityManager em) {
        DeviceDto deviceDto = null;
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
        if(deviceEntity != null) {
            deviceDto = convertToDto(deviceEntity, false);
        }
        return deviceDto;
    }

    /**
     * Entity-level lookup for code that changes the device inside its own transaction; null when
     * the id is unknown.
     */
    DeviceEntity getDeviceEntityInTransaction(String id, EntityManager em) {
        return hibernateDeviceDao.findById(id, em);
    }

    /**
     * CSV import uses this to choose between create and update. The pair of name and location id
     * is what validateCreateUpdate treats as unique.
     */
    private DeviceDto getDeviceByNameAndLocation(String name, String locationId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            DeviceDto deviceDto = null;
            DeviceEntity deviceEntity = hibernateDeviceDao.findByNameAndLocation(name, locationId, em);
            if (deviceEntity != null) {
                deviceDto = convertToDto(deviceEntity, false);
            }
            return deviceDto;
        });
    }

    /**
     * An id prefilter in the query narrows the database read to those ids. Without one, every
     * device is loaded and converted, and Query.executeQuery applies the query to that in-memory
     * list. A null query loads all devices.
     */
    public QueryResult<DeviceDto> getDevices(Query query){
        List<String> filterIds = query == null ? null : query.getAllowedPrefilterValues("id", String.class);
        List<DeviceDto> dtos =
                HibernateTransactionManager.executeAndReturn(em -> getDevicesInTransaction(filterIds, em));
        return Query.executeQuery(query, dtos);
    }

    /**
     * An empty or null filter list reads every device. Status and last-poll values are fetched
     * from the cache once for the whole list.
     */
    public List<DeviceDto> getDevicesInTransaction(List<String> filterIds, EntityManager em){
        List<DeviceEntity> deviceEntities;
        if(CollectionUtils.isNotEmpty(filterIds)) {
            deviceEntities = hibernateDeviceDao.findByIdList(filterIds, em);
        }
        else {
            deviceEntities = hibernateDeviceDao.find(em);
        }
        return convertToDtoListUsingCachedValues(deviceEntities, false);
    }

    /**
     * Loads the devices of one rack and applies the query to them in memory, in the same way as
     * getDevices.
     */
    public QueryResult<DeviceDto> getDevicesByRackId(String rackId, Query query) {
        List<DeviceDto> dtos =
                HibernateTransactionManager.executeAndReturn(em -> {
                    List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByRack(rackId, em);
                    return convertToDtoListUsingCachedValues(deviceEntities, false);
                });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Exports a stored device and its dashboard as a template-shaped DeviceDto inside one
     * transaction. copyName carries the device's own name into the template. An unknown id yields
     * null, which createDevices turns into DEVICE_ID_NOT_FOUND.
     */
    private DeviceDto getDeviceAsTemplate(String id, boolean copyName) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            DeviceDto deviceTemplateDto = null;
            DeviceEntity deviceEntity = hibernateDeviceDao.findById(id, em);
            if (deviceEntity != null) {
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(
                        DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
                deviceTemplateDto = deviceTemplateMappingService.exportTemplate(deviceEntity, dashboardDto);
            }

            if (deviceTemplateDto != null && copyName) {
                deviceTemplateDto.setName(deviceEntity.getName());
            }

            return deviceTemplateDto;
        });
    }

    /**
     * Returns map of devices - key - devicePath - value Id
     *
     * @return CaseInsensitiveMap - key - devicePath - value Id, where devicePath - LocationName/DeviceName
     */
    CaseInsensitiveMap<String, String> getDevicePathToIdMap(){
        CaseInsensitiveMap<String, String> devicePathToIdMap = new CaseInsensitiveMap<>();

        HibernateTransactionManager.execute(em -> {
            List<DeviceEntity> deviceEntities = hibernateDeviceDao.find(em);
            if(CollectionUtils.isNotEmpty(deviceEntities)) {
                deviceEntities.forEach(deviceEntity ->
                        devicePathToIdMap.put(buildDevicePath(deviceEntity), deviceEntity.getId()));
            }
        });
        return devicePathToIdMap;
    }

    /**
     * The CSV is parsed with the group path map, and each row is then created or updated on its
     * own, so a bad row only adds an error under its row number. A row updates the device with the
     * same name at the resolved location; otherwise it creates a new one. The whole run holds the
     * service monitor, so two imports, or an import and an export, never overlap.
     */
    public BatchResultDto importFromCsv(String csv, boolean validatePoints) throws IOException {
        BatchResultDto batchResultDto = new BatchResultDto();
        int numProcessed = 0;
        Map<String,String> groupPathMap = groupService.getGroupPathMap();
        synchronized (this) {
            CommonCsvParser.CsvParseResult<DeviceDto> parseResult = deviceCsvParser.parseCsv(csv, groupPathMap);
            batchResultDto.setNumberMatched(parseResult.getRows().size());

            List<DeviceDto> devicesToApplyPoints = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(parseResult.getRows())) {
                CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
                CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();
                // Remembers, per IP address, the network config of the last Modbus row seen, so
                // later rows for the same host can be checked for matching shared settings.
                Map<String, NetworkConfigDto> modbusNetworkMap = new HashMap<>();

                for (CommonCsvParser.CsvParseResult.Row<DeviceDto> row : parseResult.getRows()) {
                    DeviceDto deviceDto = row.getDto();

                    try {
                        // Rows the parser already rejected are reported with the parser's message
                        // and skipped; they do not count as processed.
                        if (row.failed()) {
                            batchResultDto.addErrorMessage(null,
                                    LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
                                    row.getMessage());
                            continue;
                        }

                        if (deviceDto == null) {
                            throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        }

                        //Validate modbus device are sharing correct properties
                        if (deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null) {
                            // This check runs before the name and site checks. The row's config is
                            // recorded right after it passes, even if a later check on the same
                            // row then fails.
                            validateModbusNetworkConfig(deviceDto, modbusNetworkMap);

                            modbusNetworkMap.put(deviceDto.getNetworkConfig().getIpAddress(), deviceDto.getNetworkConfig());
                        }

                        if (deviceDto.getName() == null || deviceDto.getName().trim().isEmpty()) {
                            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
                        }

                        if (deviceDto.getLocation() == null || deviceDto.getLocation().getName() == null) {
                            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SITE);
                        }

                        // Fills the location and contact ids from the names read from the CSV,
                        // using name-to-id maps built once for the whole import.
                        locationService.setLocationIdFromNameLookup(deviceDto.getLocation(), locationNameToIdMap);
                        contactService.setContactIdFromNameLookup(deviceDto.getContact(), contactNameToIdMap);

                        DeviceTemplateDto deviceTemplateDto = null;
                        // The CSV gives only a template name. It is replaced by the stored
                        // template found under that name, so that createDevice receives its id; an
                        // unknown name fails the row.
                        if (deviceDto.getDeviceTemplate() != null) {
                            // validate template exists
                            deviceTemplateDto = deviceTemplateService.getDeviceTemplateByName(deviceDto.getDeviceTemplate().getName());
                            if (deviceTemplateDto == null) {
                                throw new InvalidParameterException(
                                        MessageKeys.DEVICE_TEMPLATE_NAME_NOT_FOUND,
                                        deviceDto.getDeviceTemplate().getName());
                            }
                        }

                        if (deviceTemplateDto != null) {
                            deviceDto.setDeviceTemplate(deviceTemplateDto);
                        }

                        // A device with this name at this location already exists, which turns the
                        // row into an update of that device.
                        DeviceDto existing = getDeviceByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId());
                        boolean validateDevicePoints = validatePoints;

                        // Point validation depends on the stored device's network config when
                        // updating, and on the row's own config when creating. With no network
                        // config, or a Modbus one, it is turned off for this row. Example: with
                        // validatePoints true, an existing SNMP device gives true, while a new
                        // Modbus row gives false.
                        NetworkConfigDto networkConfigDto = (existing != null) ?
                                existing.getNetworkConfig() : deviceDto.getNetworkConfig();

                        if (networkConfigDto == null || (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol())) {
                            validateDevicePoints = false;
                        }

                        if (existing == null) {
                            // create new device
                            DeviceDto created = createDevice(deviceDto, validateDevicePoints, false);
                            batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully created.");
                            if (validateDevicePoints && NetworkProtocol.MODBUS != created.getNetworkConfig().getNetworkProtocol()) {
                                devicesToApplyPoints.add(created);
                            }
                            deviceDto.setId(created.getId());
                        } else {
                            // update
                            applyTemplateChangesToDevice(existing, deviceDto);

                            CaseInsensitiveMap<String, String> kpiReferenceToIdMap = getKpiReferenceToPointIdMap(existing);
                            applyKpiTemplateChangesToDevice(existing, deviceDto, kpiReferenceToIdMap);

                            updateDevice(existing, false);
                            batchResultDto.addInfoMessage(null, "Row " + row.getRowNumber(), "Device successfully updated.");

                            if (validateDevicePoints && NetworkProtocol.MODBUS != existing.getNetworkConfig().getNetworkProtocol()) {
                                devicesToApplyPoints.add(existing);
                            }
                            deviceDto.setId(existing.getId());
                        }

                        // Add the new/updated device to the groups that are supplied, if needed.
                        if (deviceDto.getGroupIds() != null) {
                            GroupItemDto groupItemDto = new GroupItemDto();
                            groupItemDto.setId(deviceDto.getId());
                            groupItemDto.setType(GroupItemType.DEVICE);

                            List<GroupItemDto> groupItemList = new ArrayList<>();
                            groupItemList.add((groupItemDto));

                            for (String groupId : deviceDto.getGroupIds()) {
                                groupService.addGroupItemsToGroup(groupId, groupItemList);
                            }
                        }

                        numProcessed++;
                    } catch (Exception ex) {
                        // Any failure in the row, including validation in createDevice or
                        // updateDevice, is recorded under the row label. Earlier rows stay as they
                        // were written.
                        String errorMessage = ex.getLocalizedMessage() == null ?
                                LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR)
                                : ex.getLocalizedMessage();

                        batchResultDto.addErrorMessage(null,
                                LocaleService.formatMessage(MessageKeys.GENERAL_ROW_LABEL, row.getRowNumber()),
                                errorMessage);
                        EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                    }
                }
            }
            // Only submitted when the import asked for validation; rows are only gathered in that
            // case as well.
            if (validatePoints) {
                JobBatchDto jobBatchDto =
                        submitValidatePointsJobBatch(
                                devicesToApplyPoints,
                                LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_UPDATE_DEVICE_POINTS));
                if (jobBatchDto != null) {
                    batchResultDto.setJobBatchId(jobBatchDto.getId());
                }
            }

            batchResultDto.setNumberProcessed(numProcessed);
        }
        return batchResultDto;
    }

    /**
     * Refuses a Modbus row whose host, keyed by IP address, appeared earlier in the same import
     * with a different port, poll enable flag, poll frequency, retry count, response timeout or
     * receive process mode. The first row for an IP is never refused here. Example: two rows at
     * one IP with ports 502 and 503 make the second row fail.
     */
    private void validateModbusNetworkConfig(DeviceDto deviceDto, Map<String, NetworkConfigDto> modbusNetworkMap) {
        if (deviceDto.getNetworkConfig() != null
                && modbusNetworkMap.containsKey(deviceDto.getNetworkConfig().getIpAddress())) {
            NetworkConfigDto previousNetworkConfigDto = modbusNetworkMap.get(deviceDto.getNetworkConfig().getIpAddress());
            if (!Objects.equals(previousNetworkConfigDto.getPort(), deviceDto.getNetworkConfig().getPort())
                    || previousNetworkConfigDto.getPollEnabled() != deviceDto.getNetworkConfig().getPollEnabled()
                    || !previousNetworkConfigDto.getPollFrequency().equals(deviceDto.getNetworkConfig().getPollFrequency())
                    || !previousNetworkConfigDto.getRetryCount().equals(deviceDto.getNetworkConfig().getRetryCount())
                    || !previousNetworkConfigDto.getResponseTimeout().equals(deviceDto.getNetworkConfig().getResponseTimeout())
                    || (previousNetworkConfigDto.getModbusConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null
                    && previousNetworkConfigDto.getModbusConfig().getRxProcessMode() != deviceDto.getNetworkConfig().getModbusConfig().getRxProcessMode())) {
                throw new InvalidParameterException(MessageKeys.MODBUS_IMPORT_INCONSISTENT_NETWORK_CONFIG);
            }
        }
    }

    /**
     * Reads the devices and the device-to-group-path map together under the service monitor, so no
     * import runs between the two reads. The CSV text is then built outside the lock.
     */
    public String exportToCsv(Query query) throws IOException {
        QueryResult<DeviceDto> devices;
        Map<String, List<String>> deviceGroupPathMap;
        synchronized (this) {
            devices = getDevices(query);
            deviceGroupPathMap = groupService.getDeviceIdToGroupPathMap();
        }
        return deviceCsvParser.convertToCsv(devices.getResults(), deviceGroupPathMap);
    }

    /**
     * Updates a device
     *
     * @param deviceDto - the device to be updated
     * @param submitJob - bool used to indicate whether to create job batch or not
     *
     * @return DeviceDto
     */
    public DeviceDto updateDevice(DeviceDto deviceDto, boolean submitJob) {
        // Point validation is implied when the DTO carries both a device template and a network
        // config. The write and the component update share one transaction. The DTO returned is
        // read again afterwards in a new transaction, so it shows defaults and shared Modbus
        // values written during the update.
        DeviceDto updatedDeviceDto;
        synchronized (DEVICE_LICENSE_RESERVATION_LOCK) {
            boolean validatePoints = (deviceDto.getDeviceTemplate() != null) && (deviceDto.getNetworkConfig() != null);
            HibernateTransactionManager.execute(em -> {
                // Tells whether the circuits' components must be patched.
                // updateDeviceInTransaction works this out before the entity takes the new name
                // and location.
                boolean isComponentPatchNeeded = updateDeviceInTransaction(deviceDto, validatePoints, em);

                //Update Device on NiagaraComponent
                DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), em);
                NiagaraComponentDto niagaraComponentDto =
                        convertToNiagaraComponentDtoWithoutCircuits(deviceEntity);
                niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);

                if (isComponentPatchNeeded) {
                    patchAssociatedNiagaraComponents(deviceEntity);
                }
            });

            updatedDeviceDto = getDevice(deviceDto.getId());

            JobBatchDto jobBatchDto = null;

            // A job is queued only when the caller asks for one; batch callers pass false and
            // submit their own single batch.
            if (submitJob && validatePoints) {
                jobBatchDto =
                        submitValidatePointsJobBatch(
                                Arrays.asList(updatedDeviceDto),
                                LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
            }

            if (jobBatchDto != null) {
                updatedDeviceDto.setJobBatchId(jobBatchDto.getId());
            }
        }

        return updatedDeviceDto;
    }

    /**
     * The steps run in a fixed order: look up the device, resolve the new location, validate
     * against the stored entity, decide on a component patch, copy the DTO onto the entity, save,
     * then spread the shared Modbus settings. An unknown id throws DEVICE_ID_NOT_FOUND. A DTO
     * without a location id leaves parentLocation null, which validateCreateUpdate then refuses.
     */
    boolean updateDeviceInTransaction(DeviceDto deviceDto, boolean validatePoints, EntityManager em) {
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceDto.getId(), em);
        if(deviceEntity == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceDto.getId());
        }

        //Retrieve new parent Location, if set
        LocationEntity parentLocation = null;
        if(deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId())){
            parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), em);
        }

        validateCreateUpdate(deviceDto, deviceEntity, parentLocation, validatePoints, em);
        // Must run before convertToExistingEntity, which overwrites the entity's name and location
        // and would leave nothing different to compare.
        boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(deviceDto, deviceEntity);
        convertToExistingEntity(deviceDto, deviceEntity, parentLocation);
        hibernateDeviceDao.update(deviceEntity, em);

        // Update the shared modbus properties that can be overridden by device modbus config.
        if(deviceEntity.getNetworkConfig() != null && deviceEntity.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.MODBUS) {
            updateOverriddenSharedModbusProperties(deviceEntity, em);
        }
        return isComponentPatchNeeded;
    }

    /**
     * Only devices that have circuits need a patch, and only when the name or the location id
     * changes. Example: a device with two circuits renamed from "PDU-1" to "PDU-2" returns true; a
     * device without circuits returns false whatever changed.
     */
    private boolean isNiagaraComponentPatchNeeded(DeviceDto deviceDto, DeviceEntity deviceEntity) {
        boolean patchNeeded = false;
        if (deviceDto != null && deviceEntity != null) {
            if (CollectionUtils.isNotEmpty(deviceEntity.getCircuits())) {
                if (!deviceDto.getName().equals(deviceEntity.getName())) {
                    patchNeeded = true;
                } else if ( !deviceDto.getLocation().getId().equals(deviceEntity.getLocation().getId())) {
                    patchNeeded = true;
                }
            }
        }
        return patchNeeded;
    }

    /**
     * Each circuit is converted to a component with its input and output point lists set to null,
     * and all of them are sent in a single patch call.
     */
    private void patchAssociatedNiagaraComponents(DeviceEntity deviceEntity) {
        List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
        for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
            NiagaraComponentDto niagaraComponentDto = circuitService.convertToNiagaraComponentDto(circuitEntity);
            niagaraComponentDto.setInputPoints(null);
            niagaraComponentDto.setOutputPoints(null);
            componentsToPatch.add(niagaraComponentDto);
        }
        niagaraComponentService.patchNiagaraComponents(componentsToPatch);
    }

    /**
     * Updates all devices in a filter query
     *
     * @param deviceDto - the template dto with changes to be applied to every device in the query filter
     * @param query - the query filter
     * @return BatchResultDto with jobbatch id
     */
    public BatchResultDto updateDevices(DeviceDto deviceDto, Query query) {
        // Applies one partial DTO to every device the query matches. Each device is saved by its
        // own updateDevice call, so failures are recorded per device and do not stop the loop. A
        // query without a filter is refused, so a batch update always runs through a filter.
        BatchResultDto result = new BatchResultDto();
        List<DeviceDto> devicesToApplyPoints = new ArrayList<>();

        if(deviceDto == null){
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        if(query == null || query.getFilter() == null){
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        QueryResult<DeviceDto> queryResult = getDevices(query);
        result.setNumberMatched(queryResult.getTotalCount());

        // Update each
        DeviceDto deviceDtoToUpdate;

        // numberMatched comes from the query result's total count, and the loop runs over its
        // results.
        for(Iterator<DeviceDto> i = queryResult.getResults().iterator(); i.hasNext();){
            deviceDtoToUpdate = i.next();

            try {
                //Apply the template changes to the existing device
                applyTemplateChangesToDevice(deviceDtoToUpdate, deviceDto);

                // KPI names in the template are resolved against this device's own points, so a
                // reference such as "Circuit A/Temp" maps to a different point id on each device.
                CaseInsensitiveMap<String, String> kpiReferenceToIdMap =
                        getKpiReferenceToPointIdMap(deviceDtoToUpdate);
                applyKpiTemplateChangesToDevice(deviceDtoToUpdate, deviceDto, kpiReferenceToIdMap);

                updateDevice(deviceDtoToUpdate, false);
                result.setNumberProcessed(result.getNumberProcessed()+1);

                // Devices are queued for point validation only when the template sets a device
                // template.
                if(deviceDto.getDeviceTemplate() != null) {
                    devicesToApplyPoints.add(deviceDtoToUpdate);
                }
            } catch (Exception e) {
                result.addErrorMessage(String.valueOf(deviceDtoToUpdate.getId()), deviceDtoToUpdate.getName(), e.getMessage());
            }
        }

        JobBatchDto jobBatchDto =
                submitValidatePointsJobBatch(devicesToApplyPoints,
                        LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_UPDATE_DEVICE_POINTS));
        if(jobBatchDto != null) {
            result.setJobBatchId(jobBatchDto.getId());
        }

        return result;
    }

    /**
     * Copies source device dashboard configuration to all devices matching the query filter
     *
     * @param query - query of devices to have dashboard template copied to them
     * @param sourceDeviceId - the Id of the source device
     * @return BatchResultDto of the source device and jobbatch Id
     */
    public BatchResultDto copyDeviceDashboard(Query query,
                                              String sourceDeviceId){

        // The source must be non-blank and must exist, and a filter is required. Each matched
        // device is passed by id and name to dashboardService.copyDashboard, whose BatchResultDto
        // is returned unchanged.
        if(StringUtils.isNullOrBlank(sourceDeviceId)){
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
        }
        if( !deviceExists(sourceDeviceId)){
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceDeviceId);
        }

        if(query == null || query.getFilter() == null){
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        QueryResult<DeviceDto> queryResult = getDevices(query);
        Map<String, String> destinationDeviceIdToNameMap = new HashMap<>();
        queryResult.getResults().forEach(deviceDto ->
                destinationDeviceIdToNameMap.put(deviceDto.getId(), deviceDto.getName()));

        return dashboardService.copyDashboard(
                DashboardService.DashboardAssociationType.DEVICE,
                sourceDeviceId,
                destinationDeviceIdToNameMap);
    }

    /**
     * Copies source device point configuration to all devices matching the query filter
     *
     * @param query - query of devices to have point configuration copied to them
     * @param sourceDeviceId - the Id of the source device
     * @return BatchResultDto with the result for each destination device
     */
    public BatchResultDto copyDevicePointConfig(Query query,
                                                String sourceDeviceId){
        // Reads the source device's output points once, keyed by point name; a later point with
        // the same name replaces an earlier one. Their config is then copied to each matched
        // device. A source without output points is refused before any device is touched. A device
        // that fails gets a generic error message, and the exception itself is only logged.
        BatchResultDto batchResultDto = new BatchResultDto();

        if(StringUtils.isNullOrBlank(sourceDeviceId)){
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_SOURCE_ID);
        }

        DeviceDto sourceDevice = getDevice(sourceDeviceId);
        if( sourceDevice == null){
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, sourceDeviceId);
        }

        if(query == null || query.getFilter() == null){
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Get the points from source Device
        CollectionDto collectionDto = collectionService.getCollection(sourceDevice.getCollectionId(), false);
        if(CollectionUtils.isEmpty(collectionDto.getOutputPoints())){
            throw new InvalidParameterException(MessageKeys.DEVICE_SOURCE_MISSING_POINTS, sourceDevice.getName());
        }

        Map<String, PointDto> sourceDevicePointNameMap = new HashMap<>();
        for(PointDto pointDto : collectionDto.getOutputPoints()){
            sourceDevicePointNameMap.put(pointDto.getName(), pointDto);
        }

        QueryResult<DeviceDto> queryResult = getDevices(query);
        batchResultDto.setNumberMatched(queryResult.getResults().size());
        for(DeviceDto dto: queryResult.getResults() ){
            try {
                copyDevicePointConfig(dto, sourceDevicePointNameMap, batchResultDto);
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed()+1);
            }
            catch (Exception e) {
                batchResultDto.addErrorMessage(dto.getId(), dto.getName(),
                        LocaleService.formatMessage(MessageKeys.GENERAL_UNKNOWN_ERROR));
                EvoLogger.warning("Error updating device point config", e);
            }
        }

        return batchResultDto;
    }

    /**
     * Copies point config (alarm, warning, history and SNMP normal range config) from the points on the source
     * device to points with the same name on the destination device.
     * @param destinationDeviceDto DeviceDto of device to copy point config to
     * @param sourceDevicePointNameMap Map of <Name, PointDto> mapping for the source device whose point config to copy
     * @param batchResultDto BatchResultDto
     */
    private void copyDevicePointConfig(DeviceDto destinationDeviceDto,
                                       Map<String, PointDto> sourceDevicePointNameMap,
                                       BatchResultDto batchResultDto){
        // Points are matched by exact name. Only alarm, warning and history config, plus the
        // normal range and out-of-normal limit for SNMP points, are passed to
        // pointService.applyTemplateChanges. The collection holding the destination points is
        // saved once at the end. Example: source {Temp, Humidity} and destination {Temp} give an
        // info message for Temp and a warning for Humidity.
        CollectionDto collectionDto = collectionService.getCollection(destinationDeviceDto.getCollectionId(), false);
        Map<String, PointDto> destinationDevicePointNameMap = new HashMap<>();
        if(collectionDto.getOutputPoints() != null ) {
            for (PointDto pointDto : collectionDto.getOutputPoints()) {
                destinationDevicePointNameMap.put(pointDto.getName(), pointDto);
            }
        }

        // Iterate through each source point
        for(String pointName : sourceDevicePointNameMap.keySet()){
            // For the destination device
            if(destinationDevicePointNameMap.containsKey(pointName)){
                // Apply the values
                PointDto destinationPointDto = destinationDevicePointNameMap.get(pointName);
                PointDto sourcePointDto = sourceDevicePointNameMap.get(pointName);

                // A fresh PointDto holds only the fields to copy, so applyTemplateChanges receives
                // nothing else from the source point.
                PointDto template = new PointDto();
                template.setAlarmConfig(sourcePointDto.getAlarmConfig());
                template.setWarningConfig(sourcePointDto.getWarningConfig());
                template.setHistoryConfig(sourcePointDto.getHistoryConfig());

                if(sourcePointDto.getSnmpConfig() != null){
                    SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
                    snmpConfig.setNormalRangeMax(sourcePointDto.getSnmpConfig().getNormalRangeMax());
                    snmpConfig.setNormalRangeMin(sourcePointDto.getSnmpConfig().getNormalRangeMin());
                    snmpConfig.setOutOfNormalLimit(sourcePointDto.getSnmpConfig().getOutOfNormalLimit());

                    template.setSnmpConfig(snmpConfig);
                }

                pointService.applyTemplateChanges(destinationPointDto , template);

                batchResultDto.addInfoMessage(
                        destinationDeviceDto.getId(),
                        destinationDeviceDto.getName(),
                        "Point configuration copied: " + pointName);
            }
            else{
                batchResultDto.addWarningMessage(
                        destinationDeviceDto.getId(),
                        destinationDeviceDto.getName(),
                        "Point on source '"
                                + pointName
                                + "' does not exist on destination.");
            }
        }

        collectionService.updateCollection(collectionDto);
    }

    /**
     * Applies the point mappings defined in the device's template and updates the device's Niagara component.
     * @param deviceId String ID of device
     * @param validatePoints if true, the device is walked over SNMP and the result is used when applying the template
     * @return BatchResultDto from applying the template
     */
    public BatchResultDto applyDeviceTemplate(String deviceId, boolean validatePoints) {
        // With validatePoints, the device must be SNMP with an SNMP config, and it is walked over
        // the network before any lock or transaction is taken; an empty walk result is refused.
        // The template is then applied in one transaction under the service monitor, with the OID
        // map or null. The device's component is rebuilt with its circuits and sent to
        // niagaraComponentService.
        Map<String, String> oidMap = null;

        if(validatePoints) {
            // Get the existing device
            DeviceDto deviceDto = getDevice(deviceId);

            if(deviceDto == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
            }

            if(deviceDto.getNetworkConfig() == null
                    || deviceDto.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.SNMP
                    || deviceDto.getNetworkConfig().getSnmpConfig() == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
            }

            // The network call to the device runs outside the synchronized block, so a slow device
            // does not hold up imports or other template applications.
            oidMap = SnmpClient.getOidMap(
                    deviceDto.getNetworkConfig().getIpAddress(),
                    SnmpConfigService.convertDeviceSnmpConfigToSnmpConfig(deviceDto.getNetworkConfig()));
            if (oidMap == null || oidMap.isEmpty()) {
                throw new InvalidParameterException(MessageKeys.SNMP_WALK_MISSING_IDENTIFIERS);
            }

        }

        BatchResultDto dto;
        synchronized (this) {
            // A lambda can only capture effectively final locals, hence this final copy of oidMap.
            final Map<String, String> finalOIDMap = oidMap;
            dto = HibernateTransactionManager.executeAndReturn(em -> {
                DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
                if (deviceEntity == null) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
                }

                if (deviceEntity.getDeviceTemplate() == null) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED, deviceEntity.getName());
                }

                // Apply the template
                BatchResultDto batchResultDto = deviceTemplateMappingService.applyTemplate(deviceEntity, finalOIDMap, em);

                //Update Points on NiagaraComponent
                NiagaraComponentDto niagaraComponentDto =
                        convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em);
                niagaraComponentService.updateNiagaraComponent(niagaraComponentDto);

                return batchResultDto;
            });
        }
        return dto;
    }

    /**
     * Deletes the device along with its circuits, its dashboard and its Niagara component
     *
     * @param deviceId - device to delete
     */
    public void deleteDevice(String deviceId) {
        // An unknown id does nothing. Circuits and the device's dashboard are deleted in the same
        // transaction before the device row. The component is then removed through
        // niagaraComponentService by the id of the device's collection.
        HibernateTransactionManager.execute(em -> {
            DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);
            if(deviceEntity != null){
                // Delete circuits
                if(deviceEntity.getCircuits() != null) {
                    for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
                        circuitService.deleteCircuitInTransaction(circuitEntity, em);
                    }
                }

                //Delete associated device dashboard
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(
                        DashboardService.DashboardAssociationType.DEVICE, deviceId);
                if(dashboardDto != null) {
                    dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
                }
                //Delete device
                hibernateDeviceDao.delete(deviceEntity.getId(), em);

                //Delete associated NiagaraComponent/Collection
                niagaraComponentService.deleteNiagaraComponent(deviceEntity.getCollection().getId());
            }
        });
    }

    /**
     * Deletes all devices registered to query
     *
     * @param query - the query of devices to delete
     * @return BatchResultDto containing any errors from deleting devices
     */
    public BatchResultDto deleteDevices(Query query) {
        // Each matched device is deleted in its own transaction by deleteDevice, so one failure is
        // recorded and the rest still go ahead. A query without a filter is refused.
        BatchResultDto batchResultDto = new BatchResultDto();

        if(query == null || query.getFilter() == null){
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        QueryResult<DeviceDto> queryResult = getDevices(query);
        batchResultDto.setNumberMatched(queryResult.getResults().size());

        for(DeviceDto deviceDto: queryResult.getResults()) {
            try
            {
                deleteDevice(deviceDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception ex)
            {
                batchResultDto.addErrorMessage(String.valueOf(deviceDto.getId()), deviceDto.getName(), ex.getMessage());
            }
        }

        return batchResultDto;
    }

    /**
     * Pings the specified device.
     * @param deviceId The id of the device to ping.
     */
    public void pingDevice(String deviceId) {
        // The device's collection id names its component; niagaraComponentService carries out the
        // ping itself.
        DeviceDto device = getDevice(deviceId);
        if(device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }

        niagaraComponentService.pingNetworkedComponent(device.getCollectionId());
    }

    /**
     * Force Polls the specified device.
     * @param deviceId The id of the device to poll.
     */
    public void forcePollDevice(String deviceId) {
        // Same lookup as pingDevice; the forced poll goes to the component named by the collection
        // id.
        DeviceDto device = getDevice(deviceId);
        if(device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }

        niagaraComponentService.forcePollNetworkedComponent(device.getCollectionId());
    }

    /**
     * Create a new device
     * @param deviceDto Device dto to create the new device from
     * @param validatePoints If true, the device's points are to be validated against the networked device
     * @param submitJob If true and validatePoints is set, a validate points job batch is submitted
     * @return New device dto created
     */
    private DeviceDto createDevice(DeviceDto deviceDto, boolean validatePoints, boolean submitJob) {
        // With a device template, the stored template's DTO is the base and the request's fields
        // are laid over it. Where the template has no network, SNMP, Modbus or BACnet config, the
        // request's object is used whole. The location always comes from the request. Validation,
        // insert, shared Modbus settings, dashboard, template points and component creation share
        // one transaction under DEVICE_LICENSE_RESERVATION_LOCK, and the result is read again
        // afterwards.
        DeviceDto createdDeviceDto;
        synchronized (DEVICE_LICENSE_RESERVATION_LOCK) {
            createdDeviceDto = HibernateTransactionManager.executeAndReturn(em -> {
                boolean modbusTemplate = false;
                DeviceDto deviceToCreate = deviceDto;
                // If a DeviceTemplate was provided, then get the Template and create the device with the values set in both the template and deviceDto
                if (deviceDto.getDeviceTemplate() != null) {
                    DeviceDto deviceDtoFromTemplate =
                            deviceTemplateService.getDeviceDtoFromTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);
                    if (deviceDtoFromTemplate == null) {
                        throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
                    }
                    //Apply the fields that were set on the DeviceDto to the device created from the template
                    applyTemplateChangesToDevice(deviceDtoFromTemplate, deviceDto);

                    // check for second order network config change
                    if (deviceDtoFromTemplate.getNetworkConfig() == null && deviceDto.getNetworkConfig() != null) {
                        deviceDtoFromTemplate.setNetworkConfig(deviceDto.getNetworkConfig());
                    }

                    if (deviceDto.getNetworkConfig() != null) {
                        // check for second order snmp config change
                        if (deviceDtoFromTemplate.getNetworkConfig().getSnmpConfig() == null && deviceDto.getNetworkConfig().getSnmpConfig() != null) {
                            deviceDtoFromTemplate.getNetworkConfig().setSnmpConfig(deviceDto.getNetworkConfig().getSnmpConfig());
                        }
                        // check for second order modbus config change
                        if (deviceDtoFromTemplate.getNetworkConfig().getModbusConfig() == null && deviceDto.getNetworkConfig().getModbusConfig() != null) {
                            deviceDtoFromTemplate.getNetworkConfig().setModbusConfig(deviceDto.getNetworkConfig().getModbusConfig());
                        }
                        // check for second order bacnet config change
                        if (deviceDtoFromTemplate.getNetworkConfig().getBacnetConfig() == null && deviceDto.getNetworkConfig().getBacnetConfig() != null) {
                            deviceDtoFromTemplate.getNetworkConfig().setBacnetConfig(deviceDto.getNetworkConfig().getBacnetConfig());
                        }
                    }

                    // Modbus devices share network properties with other devices on the same host
                    if (deviceDtoFromTemplate.getNetworkConfig() != null &&
                            NetworkProtocol.MODBUS == deviceDtoFromTemplate.getNetworkConfig().getNetworkProtocol()) {
                        // The flag is only set on the template path, so a Modbus device created
                        // without a template skips both shared-property steps.
                        modbusTemplate = true;
                    }
                    deviceToCreate = deviceDtoFromTemplate;
                }

                // Retrieve required Location
                LocationEntity parentLocation = null;
                // Uses the request's location, never the template's.
                if (deviceDto.getLocation() != null && !StringUtils.isNullOrBlank(deviceDto.getLocation().getId())) {
                    //Retrieve new parent Location, if set
                    parentLocation = locationService.getLocationEntityById(deviceDto.getLocation().getId(), em);
                }

                if (modbusTemplate) {
                    // Runs before validation, so the shared values copied from a device already on
                    // this IP are validated and saved along with the new device.
                    updateSharedModbusProperties(deviceToCreate, em);
                }

                // existingDevice is null, so this is checked as a new device: its name must be
                // free at the location, a networked device needs a template, and an enabled
                // networked device needs a free license.
                validateCreateUpdate(deviceToCreate, null, parentLocation, validatePoints, em);

                DeviceEntity deviceEntity = convertToNewEntity(deviceToCreate, parentLocation);
                hibernateDeviceDao.create(deviceEntity, em);

                // Update the shared modbus properties to be the same as the template.
                if (modbusTemplate) {
                    // Afterwards every device on the IP, the new one included, takes the new
                    // device's port, poll settings and receive mode.
                    updateOverriddenSharedModbusProperties(deviceEntity, em);
                }

                //If there is a dashboard associated then create it
                if (deviceToCreate.getDashboard() != null) {
                    DashboardDto dashboardDto = deviceToCreate.getDashboard();

                    // The dashboard is bound to the new device id before it is created in the same
                    // transaction.
                    dashboardService.relativizeDashboard(dashboardDto, DashboardService.DashboardAssociationType.DEVICE, deviceEntity.getId());
                    dashboardService.createDashboardInTransaction(dashboardDto, true, em);
                }

                DeviceDto created = convertToDto(deviceEntity, false);

                //Apply Points
                if (created.getDeviceTemplate() != null && !validatePoints || modbusTemplate) {
                    deviceTemplateMappingService.applyTemplate(deviceEntity, null, em);
                }

                // Create a NiagaraComponent associated with this device
                NiagaraComponentDto niagaraComponentDto =
                        convertToNiagaraComponentDtoWithCircuits(deviceEntity.getId(), em);
                // The component is built after the template is applied, from the device read again
                // by id, including its circuits.
                niagaraComponentService.createNiagaraComponent(niagaraComponentDto);

                return created;
            });

            if(submitJob && validatePoints) {
                JobBatchDto jobBatchDto = submitValidatePointsJobBatch(
                        Arrays.asList(createdDeviceDto),
                        LocaleService.formatMessage(MessageKeys.JOB_BATCH_NAME_VALIDATE_DEVICE_POINTS));
                if(jobBatchDto != null) {
                    createdDeviceDto.setJobBatchId(jobBatchDto.getId());
                }
            }
        }
        // Returns a fresh read in a new transaction, made after the write transaction and after
        // any job batch submission.
        return getDevice(createdDeviceDto.getId());
    }

    /**
     * Fills in the shared modbus properties of the device from an existing device on the same modbus host.
     * @param deviceDto device to be created
     */
    private void updateSharedModbusProperties(DeviceDto deviceDto, EntityManager em) {
        // Takes the first stored device at the same Modbus IP as the reference. Its port must
        // equal the new device's. Unset poll enable, poll frequency, response timeout and retry
        // count are filled from it. With no device yet at that IP nothing changes. Example: a new
        // device on port 502 against a stored host device on 503 fails with MODBUS_INVALID_PORT.
        List<DeviceEntity> deviceEntities =
                hibernateDeviceDao.findByModbusIp(deviceDto.getNetworkConfig().getIpAddress(), em);

        if(deviceDto.getNetworkConfig() != null && deviceEntities.size() > 0) {
            DeviceEntity deviceEntity = deviceEntities.get(0);

            // Port must be the same for all devices on the modbus host.
            if(!deviceDto.getNetworkConfig().getPort().equals(deviceEntity.getNetworkConfig().getPort())) {
                throw new InvalidParameterException(
                        MessageKeys.MODBUS_INVALID_PORT,
                        deviceEntity.getNetworkConfig().getIpAddress(),
                        deviceEntity.getNetworkConfig().getPort());
            }

            if(deviceDto.getNetworkConfig().getPollEnabled() == null) {
                deviceDto.getNetworkConfig().setPollEnabled(deviceEntity.getNetworkConfig().getPollEnabled());
            }

            if(deviceDto.getNetworkConfig().getPollFrequency() == null) {
                deviceDto.getNetworkConfig().setPollFrequency(deviceEntity.getNetworkConfig().getPollFrequency());
            }

            if(deviceDto.getNetworkConfig().getResponseTimeout() == null) {
                deviceDto.getNetworkConfig().setResponseTimeout(deviceEntity.getNetworkConfig().getResponseTimeout());
            }

            if(deviceDto.getNetworkConfig().getRetryCount() == null) {
                deviceDto.getNetworkConfig().setRetryCount(deviceEntity.getNetworkConfig().getRetryCount());
            }

            // rx process mode must be same for all devices on the modbus host.
            if(deviceDto.getNetworkConfig().getModbusConfig() != null) {
                // Receive process mode is always replaced by the host's value, unlike the poll
                // settings, which are only filled when null.
                deviceDto.getNetworkConfig().getModbusConfig().setRxProcessMode(
                        deviceEntity.getNetworkConfig().getModbusConfig().getRxProcessMode());
            }
        }
    }

    /**
     * Updates all properties that are shared between devices using the same modbus host that can be overridden by each
     * device otherwise.
     * @param device device whose properties are copied to the other devices on the host
     */
    private void updateOverriddenSharedModbusProperties(DeviceEntity device, EntityManager em) {
        // Copies the given device's port, poll enable, poll frequency, retry count, response
        // timeout and receive process mode to each device the DAO returns for its IP, saving each
        // one. Copying onto the given device itself, if it is in the list, changes nothing.
        List<DeviceEntity> deviceEntities =
                hibernateDeviceDao.findByModbusIp(device.getNetworkConfig().getIpAddress(), em);

        for(DeviceEntity deviceEntity : deviceEntities) {
            //Update Network config
            deviceEntity.getNetworkConfig().setPort(device.getNetworkConfig().getPort());
            deviceEntity.getNetworkConfig().setPollEnabled(device.getNetworkConfig().getPollEnabled());
            deviceEntity.getNetworkConfig().setPollFrequency(device.getNetworkConfig().getPollFrequency());
            deviceEntity.getNetworkConfig().setRetryCount(device.getNetworkConfig().getRetryCount());
            deviceEntity.getNetworkConfig().setResponseTimeout(device.getNetworkConfig().getResponseTimeout());
            deviceEntity.getNetworkConfig().getModbusConfig().setRxProcessMode(device.getNetworkConfig().getModbusConfig().getRxProcessMode());

            hibernateDeviceDao.update(deviceEntity, em);
        }
    }

    /**
     * Validates device template
     * @param deviceTemplateDto device template to validate
     */
    public void validateDeviceTemplate(DeviceDto deviceTemplateDto) {
        // Checks a template-shaped DTO without a database lookup. A network protocol is required,
        // poll frequency must not be negative, protocol configs must agree, Modbus and BACnet
        // numbers must be in range, and the enclosure and circuit placement rules must hold. SNMP,
        // name and location checks run only in validateCreateUpdate.
        if(deviceTemplateDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        NetworkConfigDto networkConfigDto = deviceTemplateDto.getNetworkConfig();
        if(networkConfigDto == null || networkConfigDto.getNetworkProtocol() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
        }

        if(networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
        }

        validateMixedNetworkConfig(networkConfigDto);

        validateModbusNetworkConfig(networkConfigDto);

        validateBacnetNetworkConfig(networkConfigDto);

        validateEnclosureProperties(deviceTemplateDto);

        validateCircuitPlacement(deviceTemplateDto);
    }

    /**
     * Shared by create, where existingDevice is null, and update, where it is the stored entity.
     * It throws InvalidParameterException at the first broken rule and otherwise changes nothing.
     * The one exception is validateSnmpNetworkConfig, which may put the default trap alarm class
     * into the DTO.
     */
    private void validateCreateUpdate(DeviceDto deviceDto, DeviceEntity existingDevice, LocationEntity locationEntity, boolean validatePoints, EntityManager em) {
        if (deviceDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        if (StringUtils.isNullOrBlank(deviceDto.getName())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NAME);
        }

        if (locationEntity == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LOCATION);
        }

        contactService.validateExists(deviceDto.getContact());

        // Enabled must be set explicitly; a null value is refused rather than read as false.
        if (deviceDto.getEnabled() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_ENABLED);
        }

        boolean networkConfigSet = deviceDto.getNetworkConfig() != null;
        boolean deviceTemplateSet = deviceDto.getDeviceTemplate() != null && !StringUtils.isNullOrBlank(deviceDto.getDeviceTemplate().getId());
        if (networkConfigSet) {
            NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
            if (networkConfigDto.getNetworkProtocol() == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_NETWORK_PROTOCOL);
            }
            // A device's network protocol is fixed once it is created. Example: updating an SNMP
            // device with protocol MODBUS fails.
            if (existingDevice != null && networkConfigDto.getNetworkProtocol() != existingDevice.getNetworkConfig().getNetworkProtocol()) {
                throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_CHANGE_NETWORK_PROTOCOL);
            }
            // An IP address may be left blank only while the device is disabled, and any address
            // given must pass NetworkUtils.ipAddressIsValid.
            if (StringUtils.isNullOrBlank(networkConfigDto.getIpAddress())
                    && deviceDto.getEnabled()) {
                throw new InvalidParameterException(MessageKeys.DEVICE_ENABLED_WITHOUT_IP);
            }
            if (networkConfigDto.getIpAddress() != null && !NetworkUtils.ipAddressIsValid(networkConfigDto.getIpAddress())) {
                throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, networkConfigDto.getIpAddress());
            }
            // A given port must be 1 or more; a null port is allowed here and filled later by
            // setDefaultEntityValues for SNMP and Modbus.
            if (networkConfigDto.getPort() != null && networkConfigDto.getPort() < 1) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_PORT);
            }
            if (networkConfigDto.getPollFrequency() != null && networkConfigDto.getPollFrequency() < 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POLL_FREQUENCY);
            }
            validateMixedNetworkConfig(networkConfigDto);
            validateSnmpNetworkConfig(networkConfigDto, existingDevice, em);
            validateModbusNetworkConfig(networkConfigDto);
            validateBacnetNetworkConfig(networkConfigDto);
        }

        DeviceTemplateDto deviceTemplate = null;
        if (deviceTemplateSet) {
            // When the DTO has a network config, its protocol must equal the template's protocol.
            deviceTemplate = deviceTemplateService.getDeviceTemplateInTransaction(deviceDto.getDeviceTemplate().getId(), em);


            if (deviceDto.getNetworkConfig() != null
                    && deviceDto.getNetworkConfig().getNetworkProtocol() != deviceTemplate.getNetworkProtocol()) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_TEMPLATE_NETWORK_PROTOCOL);

            }
        }

        // Point validation needs a networked device with a template id, an IP address, and a
        // template that was actually found.
        if (validatePoints) {
            if (!(networkConfigSet && deviceTemplateSet)) {
                throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_NOT_NETWORKED);
            }
            if (StringUtils.isNullOrBlank(deviceDto.getNetworkConfig().getIpAddress())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_VALIDATE_POINTS_MISSING_IP);
            }
            if (deviceTemplate == null) {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ID_NOT_FOUND, deviceDto.getDeviceTemplate().getId());
            }
        }

        // A new networked device must name a template; an existing one may be saved without one.
        if (networkConfigSet && existingDevice == null && !deviceTemplateSet) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_TEMPLATE);
        }

        //Validate the name/location combination do not exist for another device
        DeviceEntity deviceByName = hibernateDeviceDao.findByNameAndLocation(deviceDto.getName(), deviceDto.getLocation().getId(), em);
        if (deviceByName != null && (existingDevice == null || !deviceByName.getId().equals(existingDevice.getId()))) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ALREADY_EXISTS);
        }

        // Enclosure rules are checked on every save; circuit placement only on update and only
        // when the DTO lists circuits.
        validateEnclosureProperties(deviceDto);

        if (deviceDto.getCircuits() != null && existingDevice != null) {
            validateCircuitPlacement(deviceDto);
        }

        // A license is checked for a new enabled networked device, or when an existing networked
        // device goes from not enabled to enabled. Example: an existing networked device stored as
        // disabled and sent with enabled true triggers the check; saving an already enabled device
        // again does not.
        boolean licenseValidationNeeded = false;
        if (deviceDto.getNetworkConfig() != null && Boolean.TRUE.equals(deviceDto.getEnabled()) && existingDevice == null) {
            licenseValidationNeeded = true;
        }
        else if (existingDevice != null && existingDevice.getNetworkConfig() != null
                && Boolean.TRUE.equals(deviceDto.getEnabled()) && !Boolean.TRUE.equals(existingDevice.getEnabled())) {
            licenseValidationNeeded = true;
        }

        if (licenseValidationNeeded) {
            licenseService.validateDeviceLicenseAvailable();
        }
    }

    /**
     * At most one of the SNMP, Modbus and BACnet configs may be present, and a present one must
     * match the protocol. Example: protocol SNMP with only a Modbus config fails; protocol SNMP
     * with no protocol config passes; SNMP and BACnet configs together fail whatever the protocol.
     */
    private void validateMixedNetworkConfig(NetworkConfigDto networkConfigDto) {
        NetworkProtocol networkProtocol = networkConfigDto.getNetworkProtocol();
        boolean snmpConfigSet = networkConfigDto.getSnmpConfig() != null;
        boolean modbusConfigSet = networkConfigDto.getModbusConfig() != null;
        boolean bacnetConfigSet = networkConfigDto.getBacnetConfig() != null;

        // At most one protocol config may be set
        if ((snmpConfigSet ? modbusConfigSet || bacnetConfigSet : modbusConfigSet && bacnetConfigSet)
                // The config that is set must belong to the designated protocol
                || (networkProtocol == NetworkProtocol.SNMP && (modbusConfigSet || bacnetConfigSet))
                || (networkProtocol == NetworkProtocol.MODBUS && (snmpConfigSet || bacnetConfigSet))
                || (networkProtocol == NetworkProtocol.BACNET && (snmpConfigSet || modbusConfigSet))) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_SNMP_MODBUS_BACNET);
        }
    }

    /**
     * Only SNMP devices that carry an SNMP config are checked. A missing or unknown trap alarm
     * class is replaced in the DTO by the default and logged rather than refused. A version is
     * required, and for V3 a user name is required as well.
     */
    private void validateSnmpNetworkConfig(NetworkConfigDto networkConfigDto, DeviceEntity existingDevice, EntityManager em) {
        if (networkConfigDto.getNetworkProtocol() == NetworkProtocol.SNMP && networkConfigDto.getSnmpConfig() != null) {
            SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
            AlarmClassDto trapAlarmClass = snmpConfig.getTrapAlarmClass();
            if (trapAlarmClass == null || !alarmClassService.alarmClassExists(trapAlarmClass.getId(), em)) {
                EvoLogger.warning("Incorrect or missing trap alarm class in template, setting to use default alarm class");
                snmpConfig.setTrapAlarmClass(alarmClassService.getDefaultAlarmClassDto());
            }
            if (snmpConfig.getVersion() == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
            }

            if (SnmpVersion.V3 == snmpConfig.getVersion()) {
                if (StringUtils.isNullOrBlank(snmpConfig.getV3UserName())) {
                    throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
                }
                if (snmpConfig.getV3AuthProtocol() != null && snmpConfig.getV3AuthProtocol() != SnmpV3Authentication.NONE) {
                    // New device, no stored password yet, or a password is being set for the first time
                    if (existingDevice == null
                            || existingDevice.getNetworkConfig().getSnmpConfig() == null
                            || (existingDevice.getNetworkConfig().getSnmpConfig().getV3AuthPassword() == null
                            && snmpConfig.getV3AuthPassword() != null)) {
                        //validate params
                        if (StringUtils.isNullOrBlank(snmpConfig.getV3AuthPassword())) {
                            // Length is measured after trimming, so " 1234567 " (seven characters
                            // once trimmed) fails and "abcd1234" passes; 8 is also passed as the
                            // message argument.
                            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD);
                        } else if (snmpConfig.getV3AuthPassword().trim().length() < 8) {
                            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD, 8);
                        }
                    }
                }
                // Same rules as the authentication password, applied to the privacy protocol and
                // privacy password.
                if (snmpConfig.getV3PrivacyProtocol() != null && snmpConfig.getV3PrivacyProtocol() != SnmpV3Privacy.NONE) {
                    if (existingDevice == null
                            || existingDevice.getNetworkConfig().getSnmpConfig() == null
                            || (existingDevice.getNetworkConfig().getSnmpConfig().getV3PrivacyPassword() == null
                            && snmpConfig.getV3PrivacyPassword() != null)) {
                        if (StringUtils.isNullOrBlank(snmpConfig.getV3PrivacyPassword())) {
                            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
                        } else if (snmpConfig.getV3PrivacyPassword().trim().length() < 8) {
                            throw new InvalidParameterException(MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD, 8);
                        }
                    }
                }
            }
        }
    }

    /**
     * The Modbus device address must lie between 0 and 255 inclusive when given; null passes.
     */
    private void validateModbusNetworkConfig(NetworkConfigDto networkConfigDto) {
        if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol()
                && networkConfigDto.getModbusConfig() != null) {
            ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();

            if (modbusConfig.getDeviceAddress() != null
                    && (modbusConfig.getDeviceAddress() < 0 || modbusConfig.getDeviceAddress() > 255)) {
                throw new InvalidParameterException(MessageKeys.MODBUS_INVALID_ADDRESS);
            }
        }
    }

    /**
     * The BACnet network number must be 1 to 65535 and the object id 0 to 4194302, both inclusive;
     * null values pass.
     */
    private void validateBacnetNetworkConfig(NetworkConfigDto networkConfigDto) {
        if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol()
                && networkConfigDto.getBacnetConfig() != null) {
            BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();

            if (bacnetConfig.getNetworkNumber() != null
                    && (bacnetConfig.getNetworkNumber() < 1 || bacnetConfig.getNetworkNumber() > 65535)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_NETWORK_NUMBER);
            }

            if (bacnetConfig.getObjectId() != null
                    && (bacnetConfig.getObjectId() < 0 || bacnetConfig.getObjectId() > 4194302)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_OBJECT_ID);
            }
        }
    }

    /**
     * Each circuit is checked by circuitService. A failure is rethrown as
     * DEVICE_CANNOT_PLACE_CIRCUIT naming the circuit, with the caught exception attached.
     */
    private void validateCircuitPlacement(DeviceDto deviceDto) {
        if (CollectionUtils.isNotEmpty(deviceDto.getCircuits())) {
            for (CircuitDto circuitDto : deviceDto.getCircuits()) {
                try {
                    circuitService.validateCircuitPlacement(circuitDto, deviceDto);
                } catch (InvalidParameterException e) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_CANNOT_PLACE_CIRCUIT, e, circuitDto.getName());
                }
            }
        }
    }

    /**
     * Positions must be zero or more and columns at least one. With some positions and more than
     * one column, positions must split evenly into columns, and each column's count must split
     * evenly by the phase count. Example: 24 positions, 2 columns and 3 phases give 12 per column
     * and 12 % 3 = 0, which is valid; 20 positions in 3 columns fail.
     */
    private void validateEnclosureProperties(DeviceDto deviceDto) {
        Integer positions = deviceDto.getEnclosurePositions();
        Integer columns = deviceDto.getEnclosureColumns();
        int phaseCount = Phase.getPhaseCount(deviceDto.getEnclosurePhase());

        if (positions != null && positions < 0) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_POSITIONS);
        } else if (columns != null && columns < 1) {
            throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMNS);
        } else if (positions != null && columns != null && positions > 0 && columns > 1) {
            if (positions % columns != 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_POSITIONS);
            }

            int positionsPerColumn = positions / columns;
            if (positionsPerColumn % phaseCount != 0) {
                throw new InvalidParameterException(MessageKeys.DEVICE_INVALID_COLUMN_PHASES);
            }
        }

        // The comma-separated layout needs exactly one label per position, and all labels must
        // differ. Example: 3 positions with "A,B,C" pass; "A,B,A" fails as a duplicate; "A,B"
        // fails the count. String.split drops trailing empty strings, so "A,B," counts as two
        // labels.
        if (deviceDto.getEnclosureLayout() != null) {
            String[] enclosureLayout = deviceDto.getEnclosureLayout().split(ENCLOSURE_LAYOUT_DELIMITER);

            if (positions == null || positions != enclosureLayout.length) {
                throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_LAYOUT_NAME);
            }

            Set<String> labels = new HashSet<>();
            for (String label : enclosureLayout) {
                if (labels.contains(label)) {
                    throw new InvalidParameterException(MessageKeys.DEVICE_DUPLICATE_LAYOUT_NAME);
                }

                labels.add(label);
            }
        }
    }

    /**
     * Builds one VALIDATE_POINTS job per device that has a device template, named "<location name>
     * <device name>" and carrying the device's IP when it is networked, and submits them all as
     * one batch. Returns null and creates nothing when the list is empty or no device has a
     * template.
     */
    private JobBatchDto submitValidatePointsJobBatch(
            List<DeviceDto> devicesToApplyPoints,
            String batchName) {
        JobBatchDto createdJobBatchDto = null;

        if (CollectionUtils.isNotEmpty(devicesToApplyPoints)) {
            // submit job to apply points
            List<JobDto> jobDtos = new ArrayList<>();
            for (DeviceDto deviceDto : devicesToApplyPoints) {
                if (deviceDto.getDeviceTemplate() != null) {
                    ValidatePointsJobDto job = new ValidatePointsJobDto();
                    job.setDeviceId(deviceDto.getId());
                    job.setName(deviceDto.getLocation().getName() + " " + deviceDto.getName());
                    job.setIpAddress((deviceDto.getNetworkConfig() != null) ? deviceDto.getNetworkConfig().getIpAddress(): null);

                    jobDtos.add(job);
                }
            }

            if (!jobDtos.isEmpty()) {
                JobBatchDto jobBatchDto = new JobBatchDto();
                jobBatchDto.setBatchName(batchName);
                jobBatchDto.setBatchType(JobBatchType.VALIDATE_POINTS.name());
                jobBatchDto.setJobs(jobDtos);
                createdJobBatchDto = jobBatchService.createJobBatch(jobBatchDto);
            }
        }

        return createdJobBatchDto;
    }

    /**
     * Writes the template DTO's fields onto the target DTO through templateChangesSvc.setValue,
     * one setter per field; the contact goes through BeanMappingUtils.getUpdatedDtoAssociation.
     * Network config is merged only when the target already has one, so here a template cannot
     * give network settings to a device without them. KPIs are handled separately by
     * applyKpiTemplateChangesToDevice.
     */
    public void applyTemplateChangesToDevice(DeviceDto deviceDtoToUpdate, DeviceDto deviceDtoTemplate) {
        if(deviceDtoToUpdate != null && deviceDtoTemplate != null) {
            // Apply the template values to the existing device
            templateChangesSvc.setValue(deviceDtoTemplate.getName(), deviceDtoToUpdate::setName);
            templateChangesSvc.setValue(deviceDtoTemplate.getEnabled(), deviceDtoToUpdate::setEnabled);
            templateChangesSvc.setValue(deviceDtoTemplate.getDeviceType(), deviceDtoToUpdate::setDeviceType);
            templateChangesSvc.setValue(deviceDtoTemplate.getLocation(), deviceDtoToUpdate::setLocation);
            templateChangesSvc.setValue(deviceDtoTemplate.getDeviceTemplate(), deviceDtoToUpdate::setDeviceTemplate);
            templateChangesSvc.setValue(deviceDtoTemplate.getDescription(), deviceDtoToUpdate::setDescription);
            templateChangesSvc.setValue(deviceDtoTemplate.getLocationDetail(), deviceDtoToUpdate::setLocationDetail);
            templateChangesSvc.setValue(deviceDtoTemplate.getModelNumber(), deviceDtoToUpdate::setModelNumber);
            templateChangesSvc.setValue(deviceDtoTemplate.getSerialNumber(), deviceDtoToUpdate::setSerialNumber);
            templateChangesSvc.setValue(deviceDtoTemplate.getDateOfInstallation(), deviceDtoToUpdate::setDateOfInstallation);
            templateChangesSvc.setValue(deviceDtoTemplate.getDateOfManufacture(), deviceDtoToUpdate::setDateOfManufacture);
            templateChangesSvc.setValue(deviceDtoTemplate.getUrl(), deviceDtoToUpdate::setUrl);

            // size, layout, and phase can come from templates and UI. They also depend on each other
            templateChangesSvc.setValue(deviceDtoTemplate.getEnclosurePhase(), deviceDtoToUpdate::setEnclosurePhase);
            templateChangesSvc.setValue(deviceDtoTemplate.getEnclosurePositions(), deviceDtoToUpdate::setEnclosurePositions);
            templateChangesSvc.setValue(deviceDtoTemplate.getEnclosureColumns(), deviceDtoToUpdate::setEnclosureColumns);
            templateChangesSvc.setValue(deviceDtoTemplate.getEnclosureLayout(), deviceDtoToUpdate::setEnclosureLayout);

            // need to make sure contact is handled correctly
            deviceDtoToUpdate.setContact(BeanMappingUtils.getUpdatedDtoAssociation(deviceDtoToUpdate.getContact(), deviceDtoTemplate.getContact()));

            if (deviceDtoToUpdate.getNetworkConfig() != null) {
                deviceDtoToUpdate.setNetworkConfig(
                        applyTemplateChangesToNetworkConfig(
                                deviceDtoToUpdate.getNetworkConfig(),
                                deviceDtoTemplate.getNetworkConfig()));
            }
        }
    }

    void resetTrapAlarmClassInTransaction(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager em) {
        // Runs the DAO update in the caller's transaction, with both alarm classes as given.
        hibernateDeviceDao.resetTrapAlarmClass(alarmClass, defaultAlarmClass, em);
    }

    /******************************************************************************************************************
     *                                      APPLY TEMPLATES
     *****************************************************************************************************************/

    private NetworkConfigDto applyTemplateChangesToNetworkConfig(
            NetworkConfigDto toUpdate, NetworkConfigDto template) {
        // Top-level network fields are written through templateChangesSvc.setupDto. The
        // protocol-specific branches test toUpdate's protocol and sub-config as they are on entry,
        // and write the merged sub-config back onto toUpdate. A sub-config toUpdate does not
        // already have is never created here.
        return templateChangesSvc.setupDto(template, toUpdate, new NetworkConfigDto(), networkConfig -> {
            templateChangesSvc.setValue(template.getNetworkProtocol(), networkConfig::setNetworkProtocol);
            templateChangesSvc.setValue(template.getMacAddress(), networkConfig::setMacAddress);
            templateChangesSvc.setValue(template.getIpAddress(), networkConfig::setIpAddress);
            templateChangesSvc.setValue(template.getPort(), networkConfig::setPort);
            templateChangesSvc.setValue(template.getPollEnabled(), networkConfig::setPollEnabled);
            templateChangesSvc.setValue(template.getPollFrequency(), networkConfig::setPollFrequency);
            templateChangesSvc.setValue(template.getRetryCount(), networkConfig::setRetryCount);
            templateChangesSvc.setValue(template.getResponseTimeout(), networkConfig::setResponseTimeout);

            if (NetworkProtocol.SNMP == toUpdate.getNetworkProtocol() && toUpdate.getSnmpConfig() != null) {
                toUpdate.setSnmpConfig(applyTemplateChangesToSnmpConfig(toUpdate.getSnmpConfig(), template.getSnmpConfig()));
            }
            if (NetworkProtocol.MODBUS == toUpdate.getNetworkProtocol() && toUpdate.getModbusConfig() != null) {
                toUpdate.setModbusConfig(applyTemplateChangesToModbusConfig(toUpdate.getModbusConfig(), template.getModbusConfig()));
            }
            if (NetworkProtocol.BACNET == toUpdate.getNetworkProtocol() && toUpdate.getBacnetConfig() != null) {
                toUpdate.setBacnetConfig(applyTemplateChangesToBacnetConfig(toUpdate.getBacnetConfig(), template.getBacnetConfig()));
            }
        });
    }

    private SnmpNetworkConfigDto applyTemplateChangesToSnmpConfig(
            SnmpNetworkConfigDto toUpdate, SnmpNetworkConfigDto template) {
        // Same setupDto pattern for every SNMP field, V3 passwords and the trap alarm class
        // included.
        return templateChangesSvc.setupDto(template, toUpdate, new SnmpNetworkConfigDto(), snmpConfig -> {
            templateChangesSvc.setValue(template.getVersion(), snmpConfig::setVersion);
            templateChangesSvc.setValue(template.getTransport(), snmpConfig::setTransport);
            templateChangesSvc.setValue(template.getPingOids(), snmpConfig::setPingOids);
            templateChangesSvc.setValue(template.getMibFile(), snmpConfig::setMibFile);
            templateChangesSvc.setValue(template.getCommunityString(), snmpConfig::setCommunityString);
            templateChangesSvc.setValue(template.getV3UserName(), snmpConfig::setV3UserName);
            templateChangesSvc.setValue(template.getV3AuthProtocol(), snmpConfig::setV3AuthProtocol);
            templateChangesSvc.setValue(template.getV3AuthPassword(), snmpConfig::setV3AuthPassword);
            templateChangesSvc.setValue(template.getV3PrivacyProtocol(), snmpConfig::setV3PrivacyProtocol);
            templateChangesSvc.setValue(template.getV3PrivacyPassword(), snmpConfig::setV3PrivacyPassword);
            templateChangesSvc.setValue(template.getTrapsEnabled(), snmpConfig::setTrapsEnabled);
            templateChangesSvc.setValue(template.getForcePollOnTrap(), snmpConfig::setForcePollOnTrap);
            templateChangesSvc.setValue(template.getTrapAlarmClass(), snmpConfig::setTrapAlarmClass);
        });
    }

    private ModbusNetworkConfigDto applyTemplateChangesToModbusConfig(
            ModbusNetworkConfigDto toUpdate, ModbusNetworkConfigDto template) {
        // Same setupDto pattern for the Modbus fields, receive process mode included.
        return templateChangesSvc.setupDto(template, toUpdate, new ModbusNetworkConfigDto(), modbusConfig -> {
            templateChangesSvc.setValue(template.getDeviceAddress(), modbusConfig::setDeviceAddress);
            templateChangesSvc.setValue(template.getPingAddress(), modbusConfig::setPingAddress);
            templateChangesSvc.setValue(template.getPingAddressDataType(), modbusConfig::setPingAddressDataType);
            templateChangesSvc.setValue(template.getPingAddressRegType(), modbusConfig::setPingAddressRegType);
            templateChangesSvc.setValue(template.getFloatByteOrder(), modbusConfig::setFloatByteOrder);
            templateChangesSvc.setValue(template.getLongByteOrder(), modbusConfig::setLongByteOrder);
            templateChangesSvc.setValue(template.getRxProcessMode(), modbusConfig::setRxProcessMode);
        });
    }

    private BacnetNetworkConfigDto applyTemplateChangesToBacnetConfig(
            BacnetNetworkConfigDto toUpdate, BacnetNetworkConfigDto template) {
        // Same setupDto pattern for the two BACnet numbers.
        return templateChangesSvc.setupDto(template, toUpdate, new BacnetNetworkConfigDto(), bacnetConfig -> {
            templateChangesSvc.setValue(template.getNetworkNumber(), bacnetConfig::setNetworkNumber);
            templateChangesSvc.setValue(template.getObjectId(), bacnetConfig::setObjectId);
        });
    }

    /**
     * Applies KPI changes from the template onto the device
     * @param deviceDtoToUpdate device to update
     * @param deviceDtoTemplate template holding the KPI changes
     * @param kpiReferenceToIdMap map of KPI reference to point id, used for KPIs given by name only
     */
    void applyKpiTemplateChangesToDevice(
            DeviceDto deviceDtoToUpdate,
            DeviceDto deviceDtoTemplate,
            CaseInsensitiveMap<String, String> kpiReferenceToIdMap) {
        // A null template slot leaves the device's KPI alone. A slot with neither id nor name
        // clears it. A slot with only a name is resolved through kpiReferenceToIdMap into a new
        // PointDto holding just the id; an unknown name throws KPI_MISSING_ID. A slot with an id
        // is used as given. Example: "Circuit A/Temp" mapped to "p7" sets a PointDto with id "p7".
        if(deviceDtoTemplate.getKpi1() != null) {
            PointDto kpiPoint = deviceDtoTemplate.getKpi1();
            if(StringUtils.isNullOrBlank(kpiPoint.getId()) && StringUtils.isNullOrBlank(kpiPoint.getName())) {
                deviceDtoToUpdate.setKpi1(null);
            }
            else {
                if(StringUtils.isNullOrBlank(kpiPoint.getId())) {
                    String pointId = kpiReferenceToIdMap.get(kpiPoint.getName());
                    if(pointId == null) {
                        throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
                    }
                    kpiPoint = new PointDto();
                    kpiPoint.setId(pointId);
                }
                deviceDtoToUpdate.setKpi1(kpiPoint);
            }
        }

        // Same rules as the first KPI, applied to the second slot.
        if(deviceDtoTemplate.getKpi2() != null) {
            PointDto kpiPoint = deviceDtoTemplate.getKpi2();
            if(StringUtils.isNullOrBlank(deviceDtoTemplate.getKpi2().getId()) && StringUtils.isNullOrBlank(deviceDtoTemplate.getKpi2().getName())) {
                deviceDtoToUpdate.setKpi2(null);
            }
            else {
                if(StringUtils.isNullOrBlank(kpiPoint.getId())) {
                    String pointId = kpiReferenceToIdMap.get(kpiPoint.getName());
                    if(pointId == null) {
                        throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
                    }
                    kpiPoint = new PointDto();
                    kpiPoint.setId(pointId);
                }
                deviceDtoToUpdate.setKpi2(kpiPoint);
            }
        }

        // Same rules as the first KPI, applied to the third slot.
        if(deviceDtoTemplate.getKpi3() != null) {
            PointDto kpiPoint = deviceDtoTemplate.getKpi3();
            if(StringUtils.isNullOrBlank(deviceDtoTemplate.getKpi3().getId()) && StringUtils.isNullOrBlank(deviceDtoTemplate.getKpi3().getName())) {
                deviceDtoToUpdate.setKpi3(null);
            }
            else {
                if(StringUtils.isNullOrBlank(kpiPoint.getId())) {
                    String pointId = kpiReferenceToIdMap.get(kpiPoint.getName());
                    if(pointId == null) {
                        throw new InvalidParameterException(MessageKeys.KPI_MISSING_ID, kpiPoint.getName());
                    }
                    kpiPoint = new PointDto();
                    kpiPoint.setId(pointId);
                }
                deviceDtoToUpdate.setKpi3(kpiPoint);
            }
        }
    }

    /**
     * Nulls the SNMP V3 passwords in place. The PasswordSet flags set in convertNetworkConfigToDto
     * still show whether a password is stored, and a DTO sent back with null passwords keeps the
     * stored ones, because convertToExistingEntity skips null passwords.
     */
    public static void hideDevicePasswords(DeviceDto deviceDto) {
        if(deviceDto != null) {
            NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
            if(networkConfigDto != null && networkConfigDto.getSnmpConfig() != null) {
                networkConfigDto.getSnmpConfig().setV3AuthPassword(null);
                networkConfigDto.getSnmpConfig().setV3PrivacyPassword(null);
            }
        }
    }

    /**
     * Builds the name a KPI is looked up by: "<circuit name>/<point name>" for a point whose
     * collection belongs to a circuit, otherwise just the point name. Example: point "Temp" in
     * circuit "A" gives "A/Temp".
     */
    public String getDeviceKpiReference(PointEntity pointEntity) {
        if(pointEntity.getCollection() != null && pointEntity.getCollection().getCircuit() != null) {
            return pointEntity.getCollection().getCircuit().getName()
                    + "/"
                    + pointEntity.getName();
        }

        return pointEntity.getName();
    }

    /**
     * DTO form of the same reference, taking the circuit from the point itself rather than from
     * its collection.
     */
    public String getDeviceKpiReference(PointDto pointDto) {
        if(pointDto.getCircuit() != null) {
            return pointDto.getCircuit().getName()
                    + "/"
                    + pointDto.getName();
        }

        return pointDto.getName();
    }

    /**
     * Lists every point of the device through pointService and keys each point id by its KPI
     * reference, ignoring case; when two points share a reference, the later one wins.
     */
    private CaseInsensitiveMap<String, String> getKpiReferenceToPointIdMap(DeviceDto device) {
        CaseInsensitiveMap<String, String> kpiReferenceToPointIdMap = new CaseInsensitiveMap<>();

        QueryResult<PointDto> pointsByDeviceId = pointService.getPointsByDeviceId(device.getId(), null);
        for (PointDto pointDto : pointsByDeviceId.getResults()) {
            kpiReferenceToPointIdMap.put(getDeviceKpiReference(pointDto), pointDto.getId());
        }

        return kpiReferenceToPointIdMap;
    }

    /******************************************************************************************************************
     *                                      CONVERT TO ENTITY FUNCTIONS
     *****************************************************************************************************************/
    private DeviceEntity convertToNewEntity(DeviceDto deviceDto, LocationEntity parentLocationEntity) {
        // A new device gets a new collection linked in both directions before its fields are
        // copied. convertToExistingEntity then skips KPI copying, because the entity has no id
        // yet. Creation audit fields are set on both the collection and the device.
        DeviceEntity deviceEntity = new DeviceEntity();

        // Create the collection entity for the Device
        deviceEntity.setCollection(new CollectionEntity());
        BeanMappingUtils.setDefaultCreatedFields(deviceEntity.getCollection());
        deviceEntity.getCollection().setDevice(deviceEntity);

        convertToExistingEntity(deviceDto, deviceEntity, parentLocationEntity);

        BeanMappingUtils.setDefaultCreatedFields(deviceEntity);
        return deviceEntity;
    }

    private void convertToExistingEntity(DeviceDto deviceDto, DeviceEntity deviceEntity, LocationEntity parentLocationEntity) {
        // Update audit fields are set even on a new entity; convertToNewEntity adds the creation
        // fields afterwards.
        BeanMappingUtils.setDefaultUpdatedFields(deviceEntity);

        // Validate the DTO against the existing entity
        OptimisticLockingHelper.validateVersion(deviceDto, deviceEntity);

        deviceEntity.setName(deviceDto.getName());
        deviceEntity.setDeviceType(deviceDto.getDeviceType());
        deviceEntity.setEnabled(deviceDto.getEnabled());

        // KPI tags are written only for a device that already has an id.
        if(deviceEntity.getId() != null) {
            collectionService.convertPointDtosToCollectionKpiEntities(
                    deviceEntity.getCollection(), deviceDto.getKpi1(), deviceDto.getKpi2(), deviceDto.getKpi3());
        }

        NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
        if (networkConfigDto != null) {
            // The network config is created on first use and otherwise updated in place, so the
            // entity keeps its existing config object.
            if (deviceEntity.getNetworkConfig() == null) {
                deviceEntity.setNetworkConfig(new NetworkConfigEntity());
            }
            NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
            networkConfigEntity.setNetworkProtocol(networkConfigDto.getNetworkProtocol());
            networkConfigEntity.setMacAddress(networkConfigDto.getMacAddress());
            networkConfigEntity.setIpAddress(networkConfigDto.getIpAddress());
            networkConfigEntity.setPort(networkConfigDto.getPort());
            networkConfigEntity.setPollEnabled(networkConfigDto.getPollEnabled());
            networkConfigEntity.setPollFrequency(networkConfigDto.getPollFrequency());
            networkConfigEntity.setRetryCount(networkConfigDto.getRetryCount());
            networkConfigEntity.setResponseTimeout(networkConfigDto.getResponseTimeout());

            //SNMP CONFIG
            SnmpNetworkConfigDto snmpConfig = networkConfigDto.getSnmpConfig();
            if (NetworkProtocol.SNMP == networkConfigDto.getNetworkProtocol() && snmpConfig != null) {
                if (networkConfigEntity.getSnmpConfig() == null) {
                    networkConfigEntity.setSnmpConfig(new SnmpNetworkConfigEntity());
                }
                SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
                snmpConfigEntity.setVersion(snmpConfig.getVersion());
                snmpConfigEntity.setTransport(snmpConfig.getTransport());
                snmpConfigEntity.setPingOids(snmpConfig.getPingOids());
                snmpConfigEntity.setMibFile(snmpConfig.getMibFile());
                snmpConfigEntity.setCommunityString(snmpConfig.getCommunityString());
                snmpConfigEntity.setV3UserName(snmpConfig.getV3UserName());
                snmpConfigEntity.setV3AuthProtocol(snmpConfig.getV3AuthProtocol());
                // Passwords are only overwritten when the DTO carries one, so a DTO whose
                // passwords were nulled by hideDevicePasswords leaves the stored ones intact.
                if (snmpConfig.getV3AuthPassword() != null) {
                    snmpConfigEntity.setV3AuthPassword(snmpConfig.getV3AuthPassword());
                }
                snmpConfigEntity.setV3PrivacyProtocol(snmpConfig.getV3PrivacyProtocol());
                if (snmpConfig.getV3PrivacyPassword() != null) {
                    snmpConfigEntity.setV3PrivacyPassword(snmpConfig.getV3PrivacyPassword());
                }
                snmpConfigEntity.setTrapsEnabled(snmpConfig.getTrapsEnabled());
                snmpConfigEntity.setForcePollOnTrap(snmpConfig.getForcePollOnTrap());
                // getTrapAlarmClass() is not checked for null here. validateCreateUpdate runs
                // first on every create and update path under the same SNMP condition, and fills a
                // missing trap alarm class with the default.
                snmpConfigEntity.setTrapAlarmClass(
                        BeanMappingUtils.getTransientEntity(
                                AlarmClassEntity.class,
                                snmpConfig.getTrapAlarmClass().getId()));
            }

            //MODBUS CONFIG
            if (NetworkProtocol.MODBUS == networkConfigDto.getNetworkProtocol()) {
                ModbusNetworkConfigDto modbusConfig = networkConfigDto.getModbusConfig();
                if (modbusConfig != null) {
                    if (networkConfigEntity.getModbusConfig() == null) {
                        networkConfigEntity.setModbusConfig(new ModbusNetworkConfigEntity());
                    }
                    ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
                    modbusConfigEntity.setDeviceAddress(modbusConfig.getDeviceAddress());
                    modbusConfigEntity.setPingAddress(modbusConfig.getPingAddress());
                    modbusConfigEntity.setPingAddressDataType(modbusConfig.getPingAddressDataType());
                    modbusConfigEntity.setPingAddressRegType(modbusConfig.getPingAddressRegType());
                    modbusConfigEntity.setFloatByteOrder(modbusConfig.getFloatByteOrder());
                    modbusConfigEntity.setLongByteOrder(modbusConfig.getLongByteOrder());
                    modbusConfigEntity.setRxProcessMode(modbusConfig.getRxProcessMode());
                }

                // Poll configs are only touched when the DTO sends a list; null leaves the stored
                // ones alone.
                if (networkConfigDto.getModbusDevicePollConfigs() != null) {
                    convertDevicePollConfigsToExistingEntityList(networkConfigDto, networkConfigEntity);
                }
            }

            //BACNET CONFIG
            BacnetNetworkConfigDto bacnetConfig = networkConfigDto.getBacnetConfig();
            if (NetworkProtocol.BACNET == networkConfigDto.getNetworkProtocol() && bacnetConfig != null) {
                // Poll frequency, retry count and response timeout are not used for BACnet devices
                networkConfigEntity.setPollFrequency(null);
                networkConfigEntity.setRetryCount(null);
                networkConfigEntity.setResponseTimeout(null);

                if (networkConfigEntity.getBacnetConfig() == null) {
                    networkConfigEntity.setBacnetConfig(new BacnetNetworkConfigEntity());
                }

                BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
                bacnetConfigEntity.setNetworkNumber(bacnetConfig.getNetworkNumber());
                bacnetConfigEntity.setObjectId(bacnetConfig.getObjectId());
            }
        }

        // A null location leaves the device's current one; on create, validateCreateUpdate has
        // already refused a null location.
        if (parentLocationEntity != null) {
            deviceEntity.setLocation(parentLocationEntity);
        }

        // The contact is always replaced, so a DTO without a contact clears the device's contact.
        ContactEntity contactEntity = null;
        if(deviceDto.getContact() != null) {
            contactEntity =
                    BeanMappingUtils.getTransientEntity(ContactEntity.class, deviceDto.getContact().getId());
        }
        deviceEntity.setContact(contactEntity);

        // A null template leaves the stored template association as it is.
        if (deviceDto.getDeviceTemplate() != null) {
            deviceEntity.setDeviceTemplate(
                    BeanMappingUtils.getTransientEntity(
                            DeviceTemplateEntity.class,
                            deviceDto.getDeviceTemplate().getId()));
        }

        deviceEntity.setDescription(deviceDto.getDescription());
        deviceEntity.setLocationDetail(deviceDto.getLocationDetail());
        deviceEntity.setModelNumber(deviceDto.getModelNumber());
        deviceEntity.setSerialNumber(deviceDto.getSerialNumber());
        // Dates are stored as epoch milliseconds from Date.getTime, and
        // convertToDtoUsingCachedValues turns them back into Date objects.
        deviceEntity.setDateOfInstallation(deviceDto.getDateOfInstallation() != null ?
                deviceDto.getDateOfInstallation().getTime() : null);
        deviceEntity.setDateOfManufacture(deviceDto.getDateOfManufacture() != null ?
                deviceDto.getDateOfManufacture().getTime() : null);
        deviceEntity.setUrl(deviceDto.getUrl());

        deviceEntity.setEnclosurePhase(deviceDto.getEnclosurePhase());
        deviceEntity.setEnclosurePositions(deviceDto.getEnclosurePositions());
        deviceEntity.setEnclosureColumns(deviceDto.getEnclosureColumns());
        deviceEntity.setEnclosureLayout(deviceDto.getEnclosureLayout());

        //set default values
        setDefaultEntityValues(deviceEntity);
    }

    /**
     * Rebuilds the poll config list from the DTO. Entries with a blank id become new entities;
     * entries whose id is already on this device update that entity in place; any other id throws
     * MODBUS_POLL_CONFIG_DOES_NOT_BELONG. Stored entries the DTO does not name are dropped.
     * Example: stored {p1, p2} and DTO [p2 changed, new] give [p2 updated, new entity].
     */
    private void convertDevicePollConfigsToExistingEntityList(NetworkConfigDto networkConfigDto, NetworkConfigEntity networkConfigEntity) {

        List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntityList =
                (networkConfigEntity.getModbusDevicePollConfigs() != null) ?
                networkConfigEntity.getModbusDevicePollConfigs() : new ArrayList<>();

        Map<String, ModbusDevicePollConfigEntity> existingPollConfigEntityMap = new HashMap<>();
        modbusDevicePollConfigEntityList.forEach(modbusDevicePollConfigEntity ->
            existingPollConfigEntityMap.put(modbusDevicePollConfigEntity.getId(), modbusDevicePollConfigEntity));

        // The stored list object is cleared and refilled rather than replaced, so when the entity
        // already had a list, that same instance holds the result; an empty DTO list leaves it
        // empty.
        modbusDevicePollConfigEntityList.clear();

        if(CollectionUtils.isNotEmpty(networkConfigDto.getModbusDevicePollConfigs())) {
            // The list is attached only when there is something to put in it, so an entity without
            // a list that receives an empty DTO list stays without one.
            networkConfigEntity.setModbusDevicePollConfigs(modbusDevicePollConfigEntityList);

            for (ModbusDevicePollConfigDto modbusDevicePollConfigDto : networkConfigDto.getModbusDevicePollConfigs()) {
                if (StringUtils.isNullOrBlank(modbusDevicePollConfigDto.getId())) {
                    modbusDevicePollConfigEntityList.add(convertToNewPollConfigEntity(modbusDevicePollConfigDto));
                } else {
                    if (existingPollConfigEntityMap.containsKey(modbusDevicePollConfigDto.getId())) {
                        convertToExistingPollConfigEntity(modbusDevicePollConfigDto, existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
                        modbusDevicePollConfigEntityList.add(existingPollConfigEntityMap.get(modbusDevicePollConfigDto.getId()));
                    } else {
                        throw new InvalidParameterException(MessageKeys.MODBUS_POLL_CONFIG_DOES_NOT_BELONG, modbusDevicePollConfigDto.getId());
                    }
                }
            }
        }
    }

    private ModbusDevicePollConfigEntity convertToNewPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto) {
        ModbusDevicePollConfigEntity modbusDevicePollConfigEntity = new ModbusDevicePollConfigEntity();
        convertToExistingPollConfigEntity(modbusDevicePollConfigDto, modbusDevicePollConfigEntity);
        return modbusDevicePollConfigEntity;
    }

    /**
     * Copies every poll config field except the id.
     */
    private void convertToExistingPollConfigEntity(ModbusDevicePollConfigDto modbusDevicePollConfigDto, ModbusDevicePollConfigEntity modbusDevicePollConfigEntity) {
        modbusDevicePollConfigEntity.setName(modbusDevicePollConfigDto.getName());
        modbusDevicePollConfigEntity.setEnabled(modbusDevicePollConfigDto.getEnabled());
        modbusDevicePollConfigEntity.setStartAddressType(modbusDevicePollConfigDto.getStartAddressType());
        modbusDevicePollConfigEntity.setStartAddressValue(modbusDevicePollConfigDto.getStartAddressValue());
        modbusDevicePollConfigEntity.setPollConfigDataType(modbusDevicePollConfigDto.getPollConfigDataType());
        modbusDevicePollConfigEntity.setConsecutivePointsToPoll(modbusDevicePollConfigDto.getConsecutivePointsToPoll());
        modbusDevicePollConfigEntity.setReadGroupSize(modbusDevicePollConfigDto.getReadGroupSize());
        modbusDevicePollConfigEntity.setReadStatusErrorCode(modbusDevicePollConfigDto.getReadStatusErrorCode());
        modbusDevicePollConfigEntity.setReadStatusErrorDescription(modbusDevicePollConfigDto.getReadStatusErrorDescription());
    }

    /**
     * Passes each field's current value and its default to templateChangesSvc.setDefaultValue.
     * BACnet devices skip the poll frequency, retry and timeout defaults, so those stay null, as
     * convertToExistingEntity set them for BACnet. SNMP devices get port 161, UDP transport, the
     * "public" community, the three default ping OIDs and the alarm class with id
     * "defaultAlarmClass". Modbus devices get port 502.
     */
    private void setDefaultEntityValues(DeviceEntity deviceEntity) {
        templateChangesSvc.setDefaultValue(deviceEntity::setEnabled, deviceEntity.getEnabled(), DEFAULT_DEVICE_ENABLED);

        NetworkConfigEntity networkConfigEntity = deviceEntity.getNetworkConfig();
        if(networkConfigEntity != null) {
            templateChangesSvc.setDefaultValue(networkConfigEntity::setPollEnabled, networkConfigEntity.getPollEnabled(), DEFAULT_POLL_ENABLED);

            if(networkConfigEntity.getNetworkProtocol() != NetworkProtocol.BACNET) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPollFrequency, networkConfigEntity.getPollFrequency(), DEFAULT_POLL_FREQUENCY);
                templateChangesSvc.setDefaultValue(networkConfigEntity::setRetryCount, networkConfigEntity.getRetryCount(), DEFAULT_POLL_RETRY_COUNT);
                templateChangesSvc.setDefaultValue(networkConfigEntity::setResponseTimeout, networkConfigEntity.getResponseTimeout(), DEFAULT_RESPONSE_TIMEOUT);
            }

            if(networkConfigEntity.getNetworkProtocol() == NetworkProtocol.SNMP) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_SNMP_PORT);
                if(networkConfigEntity.getSnmpConfig() != null) {
                    SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setTransport, snmpConfigEntity.getTransport(), DEFAULT_SNMP_TRANSPORT);
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setCommunityString, snmpConfigEntity.getCommunityString(), DEFAULT_SNMP_READ_COMMUNITY);
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setPingOids, snmpConfigEntity.getPingOids(), DEFAULT_PING_OIDS);
                    templateChangesSvc.setDefaultValue(snmpConfigEntity::setTrapAlarmClass,
                            snmpConfigEntity.getTrapAlarmClass(),
                            BeanMappingUtils.getTransientEntity(AlarmClassEntity.class,
                                    "defaultAlarmClass"));
                }
            }
            else if(networkConfigEntity.getNetworkProtocol() == NetworkProtocol.MODBUS) {
                templateChangesSvc.setDefaultValue(networkConfigEntity::setPort, networkConfigEntity.getPort(), DEFAULT_MODBUS_PORT);
            }
        }
    }

    /******************************************************************************************************************
     *                                      CONVERT TO DTO FUNCTIONS
     *****************************************************************************************************************/
    private List<DeviceDto> convertToDtoListUsingCachedValues(List<DeviceEntity> deviceEntities, boolean getMinimalData) {
        // Fetches the component status and last-poll caches once for the whole list instead of
        // once per device. A null or empty list gives an empty list.
        List<DeviceDto> deviceDtos = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(deviceEntities)) {
            CachedValuesDto cachedValues = cachedValueService.getCachedValues(
                    CachedValueService.CacheType.COMPONENT_STATUS, CachedValueService.CacheType.LAST_POLL);
            for(DeviceEntity deviceEntity : deviceEntities) {
                deviceDtos.add(convertToDtoUsingCachedValues(deviceEntity, getMinimalData, cachedValues));
            }
        }

        return deviceDtos;
    }

    public DeviceDto convertToDto(DeviceEntity deviceEntity, boolean getMinimalData) {
        // Converts with no prefetched cached values.
        return convertToDtoUsingCachedValues(deviceEntity, getMinimalData, null);
    }

    /**
     * Minimal mode fills identity, name, enabled, layout, collection id and status, location, path
     * and type. Full mode adds the KPIs, contact, network config with last poll, template,
     * descriptive fields, dates and the remaining enclosure fields. A null entity gives null.
     */
    public DeviceDto convertToDtoUsingCachedValues(
            DeviceEntity deviceEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        DeviceDto deviceDto = null;

        if (deviceEntity != null) {
            deviceDto = new DeviceDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(deviceEntity, deviceDto);

            deviceDto.setName(deviceEntity.getName());
            deviceDto.setEnabled(deviceEntity.getEnabled());
            deviceDto.setEnclosureLayout(deviceEntity.getEnclosureLayout());

            if (deviceEntity.getCollection() != null) {
                deviceDto.setCollectionId(deviceEntity.getCollection().getId());
                deviceDto.setStatus(
                        cachedValueService.getComponentStatus(deviceEntity.getCollection().getId(), cachedValues));
            }

            deviceDto.setLocation(locationService.convertToDto(deviceEntity.getLocation(), false));
            // requires deviceEntity to have deviceEntity.setLocation() to retrieve location name
            deviceDto.setPath(buildDevicePath(deviceEntity));
            deviceDto.setDeviceType(deviceEntity.getDeviceType());

            //only load details if not 'minimal'
            if (!getMinimalData) {
                //Kpis
                if(deviceEntity.getCollection() != null
                        && CollectionUtils.isNotEmpty(deviceEntity.getCollection().getTaggedPoints())) {

                    // The KPI slots come from the collection's KPI-tagged points, looked up by
                    // KpiTag name.
                    Map<String, PointDto> kpiTagPointDtoMap =
                            collectionService.getCollectionTagPointMap(
                                    deviceEntity.getCollection(), CollectionTagType.KPI, false, cachedValues);
                    deviceDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
                    deviceDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
                    deviceDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
                }

                deviceDto.setContact(contactService.convertToDto(deviceEntity.getContact()));
                deviceDto.setNetworkConfig(convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), cachedValues));
                deviceDto.setDeviceTemplate(deviceTemplateService.convertToDto(deviceEntity.getDeviceTemplate()));
                deviceDto.setDescription(deviceEntity.getDescription());
                deviceDto.setLocationDetail(deviceEntity.getLocationDetail());
                deviceDto.setModelNumber(deviceEntity.getModelNumber());
                deviceDto.setSerialNumber(deviceEntity.getSerialNumber());
                deviceDto.setDateOfInstallation(
                        deviceEntity.getDateOfInstallation() != null ?
                                new Date(deviceEntity.getDateOfInstallation()) : null);
                deviceDto.setDateOfManufacture(
                        deviceEntity.getDateOfManufacture() != null ?
                                new Date(deviceEntity.getDateOfManufacture()) : null);
                deviceDto.setUrl(deviceEntity.getUrl());

                deviceDto.setEnclosurePhase(deviceEntity.getEnclosurePhase());
                deviceDto.setEnclosurePositions(deviceEntity.getEnclosurePositions());
                deviceDto.setEnclosureColumns(deviceEntity.getEnclosureColumns());
            }
        }

        return deviceDto;
    }

    /**
     * Builds device path, <Location Name> + "/" +  <Device Name>.
     * Location path is not included.
     * @param deviceEntity Device entity to get the path of
     * @return String containing "<Location name>/<Device name>"
     */
    String buildDevicePath(DeviceEntity deviceEntity) {
        String path = "";
        // Without a location the path is just the device name, for example "PDU-3"; with one it is
        // "Room 1/PDU-3".
        if(deviceEntity.getLocation() != null) {
            path += deviceEntity.getLocation().getName()+
                    "/";
        }
        path += deviceEntity.getName();
        return path;
    }

    /**
     * Sub-configs are only converted for the matching protocol, so a Modbus config stored on an
     * SNMP device is not returned. The DTO carries the SNMP V3 passwords themselves;
     * hideDevicePasswords nulls them in place.
     */
    private NetworkConfigDto convertNetworkConfigToDto(NetworkConfigEntity networkConfigEntity, String collectionId, CachedValuesDto cachedValues) {
        NetworkConfigDto networkConfigDto = null;
        if (networkConfigEntity != null) {
            networkConfigDto = new NetworkConfigDto();
            networkConfigDto.setNetworkProtocol(networkConfigEntity.getNetworkProtocol());
            networkConfigDto.setMacAddress(networkConfigEntity.getMacAddress());
            networkConfigDto.setIpAddress(networkConfigEntity.getIpAddress());
            networkConfigDto.setPort(networkConfigEntity.getPort());
            networkConfigDto.setPollEnabled(networkConfigEntity.getPollEnabled());
            networkConfigDto.setPollFrequency(networkConfigEntity.getPollFrequency());
            networkConfigDto.setRetryCount(networkConfigEntity.getRetryCount());
            networkConfigDto.setResponseTimeout(networkConfigEntity.getResponseTimeout());
            networkConfigDto.setLastSuccessfulPoll(cachedValueService.getLastSuccessfulPoll(collectionId, cachedValues));

            SnmpNetworkConfigEntity snmpConfigEntity = networkConfigEntity.getSnmpConfig();
            if (NetworkProtocol.SNMP == networkConfigEntity.getNetworkProtocol() && snmpConfigEntity != null) {
                SnmpNetworkConfigDto snmpConfig = new SnmpNetworkConfigDto();
                snmpConfig.setVersion(snmpConfigEntity.getVersion());
                snmpConfig.setTransport(snmpConfigEntity.getTransport());
                snmpConfig.setPingOids(snmpConfigEntity.getPingOids());
                snmpConfig.setMibFile(snmpConfigEntity.getMibFile());
                snmpConfig.setCommunityString(snmpConfigEntity.getCommunityString());
                snmpConfig.setV3UserName(snmpConfigEntity.getV3UserName());
                snmpConfig.setV3AuthProtocol(snmpConfigEntity.getV3AuthProtocol());
                snmpConfig.setV3AuthPassword(snmpConfigEntity.getV3AuthPassword());
                // PasswordSet is true only when a password is stored and its protocol is not NONE;
                // a null protocol with a stored password also counts as set.
                snmpConfig.setV3AuthPasswordSet(snmpConfigEntity.getV3AuthPassword() != null && snmpConfigEntity.getV3AuthProtocol() != SnmpV3Authentication.NONE);
                snmpConfig.setV3PrivacyProtocol(snmpConfigEntity.getV3PrivacyProtocol());
                snmpConfig.setV3PrivacyPassword(snmpConfigEntity.getV3PrivacyPassword());
                snmpConfig.setV3PrivacyPasswordSet(snmpConfigEntity.getV3PrivacyPassword() != null && snmpConfigEntity.getV3PrivacyProtocol() != SnmpV3Privacy.NONE);
                snmpConfig.setTrapsEnabled(snmpConfigEntity.getTrapsEnabled());
                snmpConfig.setForcePollOnTrap(snmpConfigEntity.getForcePollOnTrap());
                snmpConfig.setTrapAlarmClass(alarmClassService.convertToDto(snmpConfigEntity.getTrapAlarmClass()));

                networkConfigDto.setSnmpConfig(snmpConfig);
            }

            if (NetworkProtocol.MODBUS == networkConfigEntity.getNetworkProtocol()) {
                ModbusNetworkConfigEntity modbusConfigEntity = networkConfigEntity.getModbusConfig();
                if (modbusConfigEntity != null) {
                    ModbusNetworkConfigDto modbusConfig = new ModbusNetworkConfigDto();
                    modbusConfig.setDeviceAddress(modbusConfigEntity.getDeviceAddress());
                    modbusConfig.setPingAddress(modbusConfigEntity.getPingAddress());
                    modbusConfig.setPingAddressDataType(modbusConfigEntity.getPingAddressDataType());
                    modbusConfig.setPingAddressRegType(modbusConfigEntity.getPingAddressRegType());
                    modbusConfig.setFloatByteOrder(modbusConfigEntity.getFloatByteOrder());
                    modbusConfig.setLongByteOrder(modbusConfigEntity.getLongByteOrder());
                    modbusConfig.setRxProcessMode(modbusConfigEntity.getRxProcessMode());
                    networkConfigDto.setModbusConfig(modbusConfig);
                }

                if(networkConfigEntity.getModbusDevicePollConfigs() != null) {
                    List<ModbusDevicePollConfigEntity> modbusDevicePollConfigEntities = networkConfigEntity.getModbusDevicePollConfigs();
                    // The poll configs are copied into a fresh list on the DTO, one new
                    // ModbusDevicePollConfigDto per stored entity.
                    networkConfigDto.setModbusDevicePollConfigs(new ArrayList<>());

                    for (ModbusDevicePollConfigEntity modbusDevicePollConfigEntity : modbusDevicePollConfigEntities) {
                        ModbusDevicePollConfigDto modbusDevicePollConfigDto = new ModbusDevicePollConfigDto();
                        modbusDevicePollConfigDto.setName(modbusDevicePollConfigEntity.getName());
                        modbusDevicePollConfigDto.setEnabled(modbusDevicePollConfigEntity.getEnabled());
                        modbusDevicePollConfigDto.setStartAddressType(modbusDevicePollConfigEntity.getStartAddressType());
                        modbusDevicePollConfigDto.setStartAddressValue(modbusDevicePollConfigEntity.getStartAddressValue());
                        modbusDevicePollConfigDto.setPollConfigDataType(modbusDevicePollConfigEntity.getPollConfigDataType());
                        modbusDevicePollConfigDto.setConsecutivePointsToPoll(modbusDevicePollConfigEntity.getConsecutivePointsToPoll());
                        modbusDevicePollConfigDto.setReadGroupSize(modbusDevicePollConfigEntity.getReadGroupSize());
                        modbusDevicePollConfigDto.setReadStatusErrorCode(modbusDevicePollConfigEntity.getReadStatusErrorCode());
                        modbusDevicePollConfigDto.setReadStatusErrorDescription(modbusDevicePollConfigEntity.getReadStatusErrorDescription());
                        networkConfigDto.getModbusDevicePollConfigs().add(modbusDevicePollConfigDto);
                    }
                }
            }

            BacnetNetworkConfigEntity bacnetConfigEntity = networkConfigEntity.getBacnetConfig();
            if (NetworkProtocol.BACNET == networkConfigEntity.getNetworkProtocol() && bacnetConfigEntity != null) {
                BacnetNetworkConfigDto bacnetConfigDto = new BacnetNetworkConfigDto();
                bacnetConfigDto.setNetworkNumber(bacnetConfigEntity.getNetworkNumber());
                bacnetConfigDto.setObjectId(bacnetConfigEntity.getObjectId());
                networkConfigDto.setBacnetConfig(bacnetConfigDto);
            }
        }

        return networkConfigDto;
    }

    /******************************************************************************************************************
     ***                             NIAGARA COMPONENT (COLLECTION) FACTORY METHODS
     *****************************************************************************************************************/

    NiagaraComponentDto convertToNiagaraComponentDtoWithoutCircuits(DeviceEntity deviceEntity) {
        // Builds the component from the device's collection, with display name "<location name>
        // <device name>", for example "Room 1 PDU-3", plus the enabled flag and the network config
        // without cached last-poll values. The device must have a location and a collection.
        CollectionDto collectionDto =
                collectionService.convertToDto(deviceEntity.getCollection(), false);
        NetworkConfigDto networkConfigDto =
                convertNetworkConfigToDto(deviceEntity.getNetworkConfig(), deviceEntity.getCollection().getId(), null);

        return new NiagaraComponentBuilder(
                collectionDto, deviceEntity.getName(), deviceEntity.getLocation().getName(),
                deviceEntity.getLocation().getName() + " " + deviceEntity.getName())
                .enabled(deviceEntity.getEnabled())
                .networkConfig(networkConfigDto)
                .deviceName(deviceEntity.getName())
                .build();
    }

    /**
     * Reloads the device by id and adds one child component per circuit. Each circuit's device is
     * set to this entity before circuitService converts it.
     */
    private NiagaraComponentDto convertToNiagaraComponentDtoWithCircuits(String deviceId, EntityManager em) {
        DeviceEntity deviceEntity = hibernateDeviceDao.findById(deviceId, em);

        NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDtoWithoutCircuits(deviceEntity);

        if (CollectionUtils.isNotEmpty(deviceEntity.getCircuits())) {
            List<NiagaraComponentDto> childComponents = new ArrayList<>();
            for (CircuitEntity circuitEntity : deviceEntity.getCircuits()) {
                circuitEntity.setDevice(deviceEntity);
                NiagaraComponentDto circuitComponentDto =
                        circuitService.convertToNiagaraComponentDto(circuitEntity);
                childComponents.add(circuitComponentDto);
            }
            niagaraComponentDto.setChildComponents(childComponents);
        }

        return niagaraComponentDto;
    }

    /*Retrieves NiagaraComponentDtos for every device in the location, without each device's child components*/
    List<NiagaraComponentDto> getNiagaraComponentDtosInLocation(String locationId, EntityManager em) {
        List<NiagaraComponentDto> niagaraComponentDtos = new ArrayList<>();
        List<DeviceEntity> deviceEntities = hibernateDeviceDao.findByLocation(locationId, em);

        if(CollectionUtils.isNotEmpty(deviceEntities)) {
            deviceEntities.forEach(deviceEntity ->
                    niagaraComponentDtos.add(convertToNiagaraComponentDtoWithoutCircuits(deviceEntity)));

        }
        return niagaraComponentDtos;
    }

    /**
     * Enabled networked device count, as counted by the DAO in a transaction of its own.
     */
    long getEnabledNetworkedDeviceCount() {
        return HibernateTransactionManager.executeAndReturn(
                em -> hibernateDeviceDao.getEnabledNetworkedDeviceCount(em));
    }

    /**
     * deviceId picks the device to save, while deviceDto supplies the poll config action, network
     * config and collection id sent to niagaraComponentService.optimizePolling. Only Modbus
     * devices, or devices without a network config, are accepted, and a request without a poll
     * config action fails. The returned poll configs, or an empty list when none come back,
     * replace the device's list, and the device is saved through updateDevice without a job.
     */
    public void optimizePolling(String deviceId, DeviceDto deviceDto) {
        if(deviceDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        DeviceDto deviceToUpdate = getDevice(deviceId);
        if(deviceToUpdate == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, deviceId);
        }

        if(deviceToUpdate.getNetworkConfig() != null &&
                deviceToUpdate.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.MODBUS) {
            throw new InvalidParameterException(MessageKeys.COMPONENT_OPTIMIZE_ONLY_ON_MODBUS);
        }

        if(deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getModbusConfig() != null
                && deviceDto.getNetworkConfig().getModbusConfig().getPollConfigAction() != null) {
            NiagaraComponentDto niagaraComponentDto = new NiagaraComponentDto();
            niagaraComponentDto.setId(deviceDto.getCollectionId());
            niagaraComponentDto.setNetworkConfig(deviceDto.getNetworkConfig());
            niagaraComponentDto = niagaraComponentService.optimizePolling(deviceDto.getCollectionId(), niagaraComponentDto);

            List<ModbusDevicePollConfigDto> modbusDevicePollConfigDtos = new ArrayList<>();
            if(niagaraComponentDto.getNetworkConfig() != null && niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs() != null) {
                modbusDevicePollConfigDtos = niagaraComponentDto.getNetworkConfig().getModbusDevicePollConfigs();
            }

            if(deviceToUpdate.getNetworkConfig() != null) {
                deviceToUpdate.getNetworkConfig().setModbusDevicePollConfigs(modbusDevicePollConfigDtos);
            }

            updateDevice(deviceToUpdate, false);
        }
        else {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_OPTIMIZE_POLL_ACTION);
        }
    }

	// The older version's lookups and changes of devices as its hardware stack sees them (its
	// Device type), on this service's devices: a device's name, type, model number, serial number,
	// location detail, addresses and SNMP settings are the device's; the rest of its hardware
	// settings (manufacturer, model, firmware, HTTP users, e-mail, system, connection outcome) are
	// kept beside it as its hardware snapshot (DeviceHardwareDto).

	private final HardwareSnapshotService hardwareSnapshotService = new HardwareSnapshotService();

	/**
	 * Returns null rather than throwing for an unknown id. The Device is built by laying the
	 * device record over its stored hardware snapshot.
	 */
	public Device getDeviceById(String deviceId, EvoContext evoContext) {
		DeviceDto deviceDto = getDevice(deviceId);
		return deviceDto == null ? null : convertToHardwareDevice(deviceDto);
	}

	/**
	 * Linear scan over every device, each one converted with a snapshot read. The first exact IP
	 * match wins, and a null address finds nothing.
	 */
	public Device getDeviceByIpAddress(String ipAddress, EvoContext evoContext) {
		for (Device device : getDevices(null, evoContext).getResults()) {
			if (device.getNetworkConfig() != null && ipAddress != null && ipAddress.equals(device.getNetworkConfig().getIpAddress())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * MAC addresses are compared ignoring case, so "ab:cd" matches "AB:CD"; a null address finds
	 * nothing.
	 */
	public Device getDeviceByMacAddress(String macAddress, EvoContext evoContext) {
		for (Device device : getDevices(null, evoContext).getResults()) {
			if (device.getNetworkConfig() != null && macAddress != null && macAddress.equalsIgnoreCase(device.getNetworkConfig().getMacAddress())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Loads every device, converts each one with its own snapshot read in its own transaction,
	 * then applies the query to the converted list in memory.
	 */
	public QueryResult<Device> getDevices(Query query, EvoContext evoContext) {
		List<Device> devices = new ArrayList<>();
		for (DeviceDto deviceDto : getDevices(null).getResults()) {
			devices.add(convertToHardwareDevice(deviceDto));
		}
		return Query.executeQuery(query, devices);
	}

	/**
	 * MAC addresses are upper-cased; devices without one are left out.
	 */
	public List<String> getMacAddresses() {
		List<String> macAddresses = new ArrayList<>();
		for (Device device : getDevices(null, null).getResults()) {
			if (device.getNetworkConfig() != null && device.getNetworkConfig().getMacAddress() != null) {
				macAddresses.add(device.getNetworkConfig().getMacAddress().toUpperCase());
			}
		}
		return macAddresses;
	}

	/**
	 * IP addresses as stored; devices without one are left out.
	 */
	public List<String> getIpAddresses() {
		List<String> ipAddresses = new ArrayList<>();
		for (Device device : getDevices(null, null).getResults()) {
			if (device.getNetworkConfig() != null && device.getNetworkConfig().getIpAddress() != null) {
				ipAddresses.add(device.getNetworkConfig().getIpAddress());
			}
		}
		return ipAddresses;
	}

	/**
	 * Makes the device in the first location, without network settings: a new networked device
	 * must come from a device template, which the hardware stack has none of. Its unit's
	 * addresses and SNMP settings are kept with its hardware settings until the device is given a
	 * template and network settings.
	 */
	public Device createDevice(Device device, PermissionGroup permissionGroup, EvoContext evoContext) {
		if (device == null) {
			throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
		}
		DeviceDto deviceDto = new DeviceDto();
		deviceDto.setEnabled(DEFAULT_DEVICE_ENABLED);
		// Takes the first location returned for a null query. With no locations, the DTO has no
		// location, createDevices records DEVICE_MISSING_LOCATION, and that message is thrown
		// below.
		List<LocationDto> locations = locationService.getLocations(null).getResults();
		if (!locations.isEmpty()) {
			deviceDto.setLocation(locations.get(0));
		}
		// The new DTO has no network config, so no network settings are copied and
		// validateCreateUpdate does not require a template.
		convertFromHardwareDevice(device, deviceDto);
		BatchResultDto result = createDevices(Arrays.asList(deviceDto), null, false);
		// createDevices records failures instead of throwing. An empty result means this device
		// failed, and its first error message, or the unknown-error key name, is thrown.
		if (result.getResults().isEmpty()) {
			throw new InvalidParameterException(result.getErrorMessages().isEmpty() ? MessageKeys.GENERAL_UNKNOWN_ERROR.name()
					: result.getErrorMessages().get(0).getMessage());
		}
		String deviceId = ((DeviceDto) result.getResults().get(0)).getId();
		// The full hardware settings, addresses included, are stored only once the device row
		// exists, because the snapshot is keyed by its id.
		saveHardware(deviceId, device);
		return getDeviceById(deviceId, evoContext);
	}

	public void updateDevice(Device device, PermissionGroup permissionGroup, EvoContext evoContext) {
		// A null device or an unknown id throws EntityNotFoundException. Otherwise the Device is
		// laid over the stored DTO, the device is saved without a job, and its hardware snapshot
		// is replaced.
		DeviceDto deviceDto = device == null ? null : getDevice(device.getId());
		if (deviceDto == null) {
			throw new EntityNotFoundException("A device with the ID '" + (device == null ? null : device.getId()) + "' was not found.");
		}
		convertFromHardwareDevice(device, deviceDto);
		updateDevice(deviceDto, false);
		saveHardware(deviceDto.getId(), device);
	}

	/**
	 * Keeps the device's hardware settings as its hardware snapshot, in place of the one before.
	 */
	private void saveHardware(String deviceId, Device device) {
		// Converts the Device to Hardware and then to a snapshot DTO before the transaction opens.
		// It then inserts a row under the device id on the first save, or sets the new snapshot on
		// the stored row.
		HardwareSnapshotDto snapshot = hardwareSnapshotService.convertToDto(convertToHardware(device));
		HibernateTransactionManager.execute(em -> {
			DeviceHardwareDto stored = em.find(DeviceHardwareDto.class, deviceId);
			if (stored == null) {
				stored = new DeviceHardwareDto();
				stored.setDeviceId(deviceId);
				stored.setHardware(snapshot);
				em.persist(stored);
			} else {
				stored.setHardware(snapshot);
			}
		});
	}

	public void deleteDevice(String deviceId, EvoContext evoContext) {
		// Same as deleteDevice(String).
		deleteDevice(deviceId);
	}

	private Device convertToHardwareDevice(DeviceDto deviceDto) {
		// The stored snapshot, when present, is the base Device; otherwise an empty Device is
		// used.
		Hardware storedHardware = HibernateTransactionManager.executeAndReturn(em -> {
			DeviceHardwareDto stored = em.find(DeviceHardwareDto.class, deviceDto.getId());
			return stored == null || stored.getHardware() == null ? null : hardwareSnapshotService.convertToEntity(stored.getHardware());
		});
		Device device = storedHardware == null ? new Device() : convertToHardware(storedHardware);
		// The device record then wins for id, audit fields, version and name, and for type, model
		// number, serial number and location detail whenever the record has them.
		device.setId(deviceDto.getId());
		device.setCreatedBy(deviceDto.getCreatedBy());
		device.setCreatedDateTime(deviceDto.getCreatedDateTime());
		device.setLastUpdatedBy(deviceDto.getLastUpdatedBy());
		device.setUpdatedDateTime(deviceDto.getUpdatedDateTime());
		device.setVersion(deviceDto.getVersion());
		device.setName(deviceDto.getName());
		if (deviceDto.getDeviceType() != null) {
			device.setDeviceType(deviceDto.getDeviceType().name());
		}
		if (deviceDto.getModelNumber() != null) {
			device.setModelNumber(deviceDto.getModelNumber());
		}
		if (deviceDto.getSerialNumber() != null) {
			device.setSerialNumber(deviceDto.getSerialNumber());
		}
		if (deviceDto.getLocationDetail() != null) {
			device.setLocationDetail(deviceDto.getLocationDetail());
		}
		NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
		if (networkConfigDto != null) {
			Device.DeviceNetworkConfig networkConfig = device.getNetworkConfig() != null ? device.getNetworkConfig() : new Device.DeviceNetworkConfig();
			// The IP address is always taken from the record, even when null; the MAC address only
			// when the record has one.
			networkConfig.setIpAddress(networkConfigDto.getIpAddress());
			if (networkConfigDto.getMacAddress() != null) {
				networkConfig.setMacAddress(networkConfigDto.getMacAddress());
			}
			device.setNetworkConfig(networkConfig);
			SnmpNetworkConfigDto snmpNetworkConfigDto = networkConfigDto.getSnmpConfig();
			if (snmpNetworkConfigDto != null) {
				// the device's own read and write communities, when it has them, are more precise
				// than the device record's one community
				Device.DeviceSnmpConfig snmpConfig = device.getSnmpConfig() != null ? device.getSnmpConfig() : new Device.DeviceSnmpConfig();
				// Port, timeout, version and transport always come from the record. The single
				// community only fills read and write where the snapshot left them null, and a V3
				// read user is built only when none is stored and the record has a non-blank user
				// name.
				snmpConfig.setPort(networkConfigDto.getPort());
				snmpConfig.setTimeout(networkConfigDto.getResponseTimeout());
				snmpConfig.setSnmpVersion(snmpNetworkConfigDto.getVersion() == null ? null : snmpNetworkConfigDto.getVersion().name());
				snmpConfig.setTransport(snmpNetworkConfigDto.getTransport() == null ? null : snmpNetworkConfigDto.getTransport().name());
				if (snmpConfig.getReadCommunity() == null) {
					snmpConfig.setReadCommunity(snmpNetworkConfigDto.getCommunityString());
				}
				if (snmpConfig.getWriteCommunity() == null) {
					snmpConfig.setWriteCommunity(snmpNetworkConfigDto.getCommunityString());
				}
				if (snmpConfig.getSnmpV3ReadUser() == null && !StringUtils.isNullOrBlank(snmpNetworkConfigDto.getV3UserName())) {
					Device.DeviceSnmpConfig.DeviceSnmpV3Config v3User = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
					v3User.setUserName(snmpNetworkConfigDto.getV3UserName());
					v3User.setAuthProtocol(snmpNetworkConfigDto.getV3AuthProtocol() == null ? null : snmpNetworkConfigDto.getV3AuthProtocol().name());
					v3User.setAuthPassword(snmpNetworkConfigDto.getV3AuthPassword());
					v3User.setPrivacyProtocol(snmpNetworkConfigDto.getV3PrivacyProtocol() == null ? null : snmpNetworkConfigDto.getV3PrivacyProtocol().name());
					v3User.setPrivacyPassword(snmpNetworkConfigDto.getV3PrivacyPassword());
					snmpConfig.setSnmpV3ReadUser(v3User);
				}
				device.setSnmpConfig(snmpConfig);
			}
		}
		return device;
	}

	/**
	 * Takes the device's settings that a device keeps into the DTO; unset ones leave it as it is,
	 * and network settings only go to a device that has them.
	 */
	private void convertFromHardwareDevice(Device device, DeviceDto deviceDto) {
		// Only non-null Device fields are copied. A type string that DeviceType.lookup does not
		// know leaves the DTO's type unchanged.
		if (device.getName() != null) {
			deviceDto.setName(device.getName());
		}
		if (DeviceType.lookup(device.getDeviceType()) != null) {
			deviceDto.setDeviceType(DeviceType.lookup(device.getDeviceType()));
		}
		if (device.getModelNumber() != null) {
			deviceDto.setModelNumber(device.getModelNumber());
		}
		if (device.getSerialNumber() != null) {
			deviceDto.setSerialNumber(device.getSerialNumber());
		}
		if (device.getLocationDetail() != null) {
			deviceDto.setLocationDetail(device.getLocationDetail());
		}
		// only a device that has network settings takes them (see createDevice)
		if (deviceDto.getNetworkConfig() != null && (device.getNetworkConfig() != null || device.getSnmpConfig() != null)) {
			NetworkConfigDto networkConfigDto = deviceDto.getNetworkConfig();
			if (device.getNetworkConfig() != null && device.getNetworkConfig().getIpAddress() != null) {
				networkConfigDto.setIpAddress(device.getNetworkConfig().getIpAddress());
			}
			if (device.getNetworkConfig() != null && device.getNetworkConfig().getMacAddress() != null) {
				networkConfigDto.setMacAddress(device.getNetworkConfig().getMacAddress());
			}
			Device.DeviceSnmpConfig snmpConfig = device.getSnmpConfig();
			if (snmpConfig != null) {
				if (networkConfigDto.getSnmpConfig() == null) {
					networkConfigDto.setSnmpConfig(new SnmpNetworkConfigDto());
				}
				SnmpNetworkConfigDto snmpNetworkConfigDto = networkConfigDto.getSnmpConfig();
				if (snmpConfig.getPort() != null) {
					networkConfigDto.setPort(snmpConfig.getPort());
				}
				if (SnmpVersion.lookup(snmpConfig.getSnmpVersion()) != null) {
					snmpNetworkConfigDto.setVersion(SnmpVersion.lookup(snmpConfig.getSnmpVersion()));
				}
				if (SnmpTransport.lookup(snmpConfig.getTransport()) != null) {
					snmpNetworkConfigDto.setTransport(SnmpTransport.lookup(snmpConfig.getTransport()));
				}
				// The record holds one community, so the write community is preferred over the
				// read one. Example: write "private" and read "public" store "private"; a null
				// write community stores "public".
				String community = snmpConfig.getWriteCommunity() != null ? snmpConfig.getWriteCommunity() : snmpConfig.getReadCommunity();
				if (community != null) {
					snmpNetworkConfigDto.setCommunityString(community);
				}
			}
		}
	}

	// The older version's members that its hardware stack (001's hardware and job classes) calls,
	// moved here from its copy of this service: copies, template changes and password hiding of
	// its Device type.

	public Hardware convertToHardware(Device device) {
		// Copies every field into a new Hardware. Each nested config is rebuilt by the clone
		// methods below, so the Device and the Hardware share no config object. A null device
		// gives null.
		Hardware hardware = null;
		
		if (device != null) {
			hardware = new Hardware();
			hardware.setId(device.getId());
			hardware.setUuid(device.getUuid());
			hardware.setCreatedBy(device.getCreatedBy());
			hardware.setCreatedDateTime(device.getCreatedDateTime());
			hardware.setLastUpdatedBy(device.getLastUpdatedBy());
			hardware.setUpdatedDateTime(device.getUpdatedDateTime());

			hardware.setVersion(device.getVersion());
			hardware.setName(device.getName());
			hardware.setDeviceType(device.getDeviceType());
			hardware.setManufacturer(device.getManufacturer());
			hardware.setModel(device.getModel());
			hardware.setModelNumber(device.getModelNumber());
			hardware.setChain(device.getChain());
			hardware.setFirmwareVersion(device.getFirmwareVersion());
			hardware.setSerialNumber(device.getSerialNumber());
			hardware.setConfigurable(device.getConfigurable());
			hardware.setAdminExists(device.getAdminExists());
			hardware.setHardwareFound(device.getHardwareFound());
			hardware.setHardwareStatus(device.getHardwareStatus());
			hardware.setLocationDetail(device.getLocationDetail());

			hardware.setNetworkConfig(cloneNetworkConfig(device.getNetworkConfig()));
			hardware.setHttpConfig(cloneHttpConfig(device.getHttpConfig()));
			hardware.setSnmpConfig(cloneSnmpConfig(device.getSnmpConfig()));
			hardware.setEmailConfig(cloneEmailConfig(device.getEmailConfig()));
			hardware.setSystemConfig(cloneSystemConfig(device.getSystemConfig()));
			hardware.setConnectionInfo(cloneConnectionInfo(device.getConnectionInfo()));
		}

		return hardware;
	}
	
	/**
	 * Each clone method returns null for null input and otherwise copies every field into a new
	 * object.
	 */
	private Device.DeviceNetworkConfig cloneNetworkConfig(Device.DeviceNetworkConfig networkConfig) {
		Device.DeviceNetworkConfig retVal = null;
		
		if (networkConfig != null) {
			retVal = new Device.DeviceNetworkConfig();
			retVal.setId(networkConfig.getId());
			retVal.setHostName(networkConfig.getHostName());
			retVal.setMacAddress(networkConfig.getMacAddress());
			retVal.setIpAddress(networkConfig.getIpAddress());
			retVal.setDhcpOn(networkConfig.getDhcpOn());
			retVal.setIpGateway(networkConfig.getIpGateway());
			retVal.setNetworkPrefix(networkConfig.getNetworkPrefix());
			retVal.setDnsAddress1(networkConfig.getDnsAddress1());
			retVal.setDnsAddress2(networkConfig.getDnsAddress2());
			retVal.setIp6Address(networkConfig.getIp6Address());
		}
		
		return retVal;
	}
	
	private Device.DeviceHttpConfig cloneHttpConfig(Device.DeviceHttpConfig httpConfig) {
		Device.DeviceHttpConfig retVal = null;
		
		if (httpConfig != null) {
			retVal = new Device.DeviceHttpConfig();
			retVal.setId(httpConfig.getId());
			retVal.setUrl(httpConfig.getUrl());
			retVal.setProtocolToUse(httpConfig.getProtocolToUse());
			retVal.setHttpEnabled(httpConfig.getHttpEnabled());
			retVal.setHttpPort(httpConfig.getHttpPort());
			retVal.setHttpsPort(httpConfig.getHttpsPort());

			// Null user entries are dropped from the copy, since cloneHttpUser returns null for
			// them.
			if (httpConfig.getHttpUsers() != null) {
				List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
				for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpConfig.getHttpUsers()) {
					
					Device.DeviceHttpConfig.DeviceHttpUser clone = cloneHttpUser(httpUser);
					if (clone != null) {
						httpUsers.add(clone);
					}
				}

				retVal.setHttpUsers(httpUsers);
			}
		}
		
		return retVal;
	}
	
	private Device.DeviceHttpConfig.DeviceHttpUser cloneHttpUser(Device.DeviceHttpConfig.DeviceHttpUser httpUser) {
		Device.DeviceHttpConfig.DeviceHttpUser retVal = null;
		
		if (httpUser != null) {
			retVal = new Device.DeviceHttpConfig.DeviceHttpUser();
			retVal.setId(httpUser.getId());
			retVal.setUserName(httpUser.getUserName());
			// The password is copied along with the isPasswordSet flag.
			retVal.setPassword(httpUser.getPassword());
			retVal.setIsPasswordSet(httpUser.getIsPasswordSet());
			retVal.setIsAdmin(httpUser.getIsAdmin());
			retVal.setIsControl(httpUser.getIsControl());
			retVal.setIsDeletable(httpUser.getIsDeletable());
			retVal.setIsPrimaryAdmin(httpUser.getIsPrimaryAdmin());
			retVal.setIsEnabled(httpUser.getIsEnabled());
		}
		
		return retVal;
	}
	
	private Device.DeviceSnmpConfig cloneSnmpConfig(Device.DeviceSnmpConfig snmpConfig) {
		Device.DeviceSnmpConfig retVal = null;
		
		if (snmpConfig != null) {
			retVal = new Device.DeviceSnmpConfig();
			retVal.setId(snmpConfig.getId());
			retVal.setId(snmpConfig.getId());
			retVal.setPort(snmpConfig.getPort());
			retVal.setTransport(snmpConfig.getTransport());
			retVal.setReadCommunity(snmpConfig.getReadCommunity());
			retVal.setWriteCommunity(snmpConfig.getWriteCommunity());
			retVal.setTrapCommunity(snmpConfig.getTrapCommunity());
			retVal.setSnmpVersion(snmpConfig.getSnmpVersion());
			retVal.setV1v2cEnabled(snmpConfig.getV1v2cEnabled());
			retVal.setV3Enabled(snmpConfig.getV3Enabled());
			retVal.setTimeout(snmpConfig.getTimeout());
			// Each V3 user and each trap target is cloned separately; null ones stay null.
			retVal.setSnmpV3ReadUser(cloneSnmpV3Config(snmpConfig.getSnmpV3ReadUser()));
			retVal.setSnmpV3WriteUser(cloneSnmpV3Config(snmpConfig.getSnmpV3WriteUser()));
			retVal.setSnmpV3TrapUser(cloneSnmpV3Config(snmpConfig.getSnmpV3TrapUser()));
			retVal.setTrapTarget1(cloneSnmpTrapTarget(snmpConfig.getTrapTarget1()));
			retVal.setTrapTarget2(cloneSnmpTrapTarget(snmpConfig.getTrapTarget2()));
		}
		
		return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpV3Config cloneSnmpV3Config(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config) {
		Device.DeviceSnmpConfig.DeviceSnmpV3Config retVal = null;
		
		if (snmpV3Config != null) {
			retVal = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
			retVal.setId(snmpV3Config.getId());
			retVal.setUserName(snmpV3Config.getUserName());
			retVal.setAuthProtocol(snmpV3Config.getAuthProtocol());
			retVal.setIsAuthPasswordSet(snmpV3Config.getIsAuthPasswordSet());
			retVal.setAuthPassword(snmpV3Config.getAuthPassword());
			retVal.setPrivacyProtocol(snmpV3Config.getPrivacyProtocol());
			retVal.setIsPrivacyPasswordSet(snmpV3Config.getIsPrivacyPasswordSet());
			retVal.setPrivacyPassword(snmpV3Config.getPrivacyPassword());
		}
		
		return retVal;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpTrapTarget cloneSnmpTrapTarget(Device.DeviceSnmpConfig.DeviceSnmpTrapTarget snmpTrapTarget) {
		Device.DeviceSnmpConfig.DeviceSnmpTrapTarget retVal = null;
		
		if (snmpTrapTarget != null) {
			retVal = new Device.DeviceSnmpConfig.DeviceSnmpTrapTarget();
			retVal.setId(snmpTrapTarget.getId());
			retVal.setIpAddress(snmpTrapTarget.getIpAddress());
			retVal.setVersion(snmpTrapTarget.getVersion());
		}
		
		return retVal;
	}
	
	private Device.DeviceEmailConfig cloneEmailConfig(Device.DeviceEmailConfig emailConfig) {
		Device.DeviceEmailConfig retVal = null;
		
		if (emailConfig != null) {
			retVal = new Device.DeviceEmailConfig();
			retVal.setId(emailConfig.getId());
			retVal.setSmtpServer(emailConfig.getSmtpServer());
			retVal.setFromEmailAddress(emailConfig.getFromEmailAddress());
			retVal.setUserName(emailConfig.getUserName());
			retVal.setPassword(emailConfig.getPassword());
			retVal.setIsPasswordSet(emailConfig.getIsPasswordSet());
			retVal.setSmtpPort(emailConfig.getSmtpPort());

			if (emailConfig.getEmailTargets() != null) {
				List<Device.DeviceEmailConfig.DeviceEmailTarget> emailTargets = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
				for (Device.DeviceEmailConfig.DeviceEmailTarget emailTarget : emailConfig.getEmailTargets()) {
					
					// Each e-mail target is copied by id and address into a new object.
					Device.DeviceEmailConfig.DeviceEmailTarget clone = new Device.DeviceEmailConfig.DeviceEmailTarget();
					clone.setId(emailTarget.getId());
					clone.setEmailAddress(emailTarget.getEmailAddress());

					emailTargets.add(clone);
				}

				retVal.setEmailTargets(emailTargets);
			}
		}
		
		return retVal;
	}
	
	private Device.DeviceSystemConfig cloneSystemConfig(Device.DeviceSystemConfig systemConfig) {
		Device.DeviceSystemConfig retVal = null;
		
		if (systemConfig != null) {
			retVal = new Device.DeviceSystemConfig();
			retVal.setId(systemConfig.getId());
			retVal.setLabel(systemConfig.getLabel());
			retVal.setDescription(systemConfig.getDescription());
			retVal.setAdminEmail(systemConfig.getAdminEmail());
			retVal.setAdminName(systemConfig.getAdminName());
			retVal.setAdminPhone(systemConfig.getAdminPhone());
			retVal.setLanguage(systemConfig.getLanguage());
			retVal.setTempUnits(systemConfig.getTempUnits());
			retVal.setRemoteSyslogEnabled(systemConfig.getRemoteSyslogEnabled());
			retVal.setRemoteSyslogIpAddress(systemConfig.getRemoteSyslogIpAddress());
			retVal.setRemoteSyslogPort(systemConfig.getRemoteSyslogPort());
		}
		
		return retVal;
	}
	
	private Device.ConnectionInfo cloneConnectionInfo(Device.ConnectionInfo connectionInfo) {
		Device.ConnectionInfo retVal  = null;
		
		if (connectionInfo != null) {
			retVal = new Device.ConnectionInfo();
			retVal.setId(connectionInfo.getId());
			retVal.setAccountType(connectionInfo.getAccountType());
			retVal.setConnectionAttemptedDateTime(connectionInfo.getConnectionAttemptedDateTime());
			retVal.setConnectionSuccessful(connectionInfo.getConnectionSuccessful());
			retVal.setConnectionMessage(connectionInfo.getConnectionMessage());
			retVal.setConnectionType(connectionInfo.getConnectionType());
		}
		
		return retVal;
	}
	

	/**
	 * Changes the device in place. A null template field leaves the device's value. A blank string
	 * clears the field to null through getStringFromTemplate. Non-string values are copied as
	 * given. Nested configs are merged by the methods below, and the HTTP user and e-mail target
	 * lists follow listMode.
	 */
	public void applyTemplateChangesToDevice(Device device, Device template, BatchUpdateListMode listMode) {
		if ((device != null) && (template != null)) {
			
			if (template.getName() != null) {
				device.setName(getStringFromTemplate(template.getName()));
			}
			
			if (template.getDeviceType() != null) {
				device.setDeviceType(getStringFromTemplate(template.getDeviceType()));
			}
			
			if (template.getManufacturer() != null) {
				device.setManufacturer(getStringFromTemplate(template.getManufacturer()));
			}
			
			if (template.getModel() != null) {
				device.setModel(getStringFromTemplate(template.getModel()));
			}
			
			if (template.getModelNumber() != null) {
				device.setModelNumber(getStringFromTemplate(template.getModelNumber()));
			}
			
			if (template.getLocationDetail() != null) {
				device.setLocationDetail(getStringFromTemplate(template.getLocationDetail()));
			}
			
			if (template.getChain() != null) {
				device.setChain(getStringFromTemplate(template.getChain()));
			}
			
			if (template.getFirmwareVersion() != null) {
				device.setFirmwareVersion(getStringFromTemplate(template.getFirmwareVersion()));
			}
			
			if (template.getSerialNumber() != null) {
				device.setSerialNumber(getStringFromTemplate(template.getSerialNumber()));
			}
			
			if (template.getConfigurable() != null) {
				device.setConfigurable(template.getConfigurable());
			}
			
			if (template.getAdminExists() != null) {
				device.setAdminExists(template.getAdminExists());
			}
			
			if (template.getHardwareFound() != null) {
				device.setHardwareFound(template.getHardwareFound());
			}
			
			if (template.getHardwareStatus() != null) {
				device.setHardwareStatus(template.getHardwareStatus());
			}
			
			// Begin nested objects:
			
			device.setNetworkConfig(applyTemplateChangesToNetworkConfig(device.getNetworkConfig(), template.getNetworkConfig()));
			
			device.setHttpConfig(applyTemplateChangesToHttpConfig(device.getHttpConfig(), template.getHttpConfig(), listMode));
			
			device.setSnmpConfig(applyTemplateChangesToSnmpConfig(device.getSnmpConfig(), template.getSnmpConfig()));
			
			device.setEmailConfig(applyTemplateChangesToEmailConfig(device.getEmailConfig(), template.getEmailConfig(), listMode));
			
			device.setSystemConfig(applyTemplateChangesToSystemConfig(device.getSystemConfig(), template.getSystemConfig()));
			
			device.setConnectionInfo(applyTemplateChangesToConnectionInfo(device.getConnectionInfo(), template.getConnectionInfo()));
		}
	}
	
	private Device.DeviceNetworkConfig applyTemplateChangesToNetworkConfig(Device.DeviceNetworkConfig networkConfig, Device.DeviceNetworkConfig template) {
		// A null template leaves the config as it is, possibly null; otherwise a missing config is
		// created and then merged. The other nested merge methods follow the same pattern.
		if (template != null) {
			if (networkConfig == null) {
				networkConfig = new Device.DeviceNetworkConfig();
			}
			
			if (template.getHostName() != null) {
				networkConfig.setHostName(getStringFromTemplate(template.getHostName()));
			}
			
			if (template.getMacAddress() != null) {
				networkConfig.setMacAddress(getStringFromTemplate(template.getMacAddress()));
			}
			
			if (template.getIpAddress() != null) {
				networkConfig.setIpAddress(getStringFromTemplate(template.getIpAddress()));
			}
			
			if (template.getDhcpOn() != null) {
				networkConfig.setDhcpOn(template.getDhcpOn());
			}
			
			if (template.getIpGateway() != null) {
				networkConfig.setIpGateway(getStringFromTemplate(template.getIpGateway()));
			}
			
			if (template.getNetworkPrefix() != null) {
				networkConfig.setNetworkPrefix(template.getNetworkPrefix());
			}
			
			if (template.getDnsAddress1() != null) {
				networkConfig.setDnsAddress1(getStringFromTemplate(template.getDnsAddress1()));
			}
			
			if (template.getDnsAddress2() != null) {
				networkConfig.setDnsAddress2(getStringFromTemplate(template.getDnsAddress2()));
			}
			
			if (template.getIp6Address() != null) {
				networkConfig.setIp6Address(getStringFromTemplate(template.getIp6Address()));
			}
		}
		
		return networkConfig;
	}
	
	private Device.DeviceHttpConfig applyTemplateChangesToHttpConfig(Device.DeviceHttpConfig httpConfig, Device.DeviceHttpConfig template, BatchUpdateListMode listMode) {
		if (template != null) {
			if (httpConfig == null) {
				httpConfig = new Device.DeviceHttpConfig();
			}
			
			if (template.getUrl() != null) {
				httpConfig.setUrl(getStringFromTemplate(template.getUrl()));
			}
			
			if (template.getProtocolToUse() != null) {
				httpConfig.setProtocolToUse(template.getProtocolToUse());
			}
			
			if (template.getHttpEnabled() != null) {
				httpConfig.setHttpEnabled(template.getHttpEnabled());
			}
			
			if (template.getHttpPort() != null) {
				httpConfig.setHttpPort(template.getHttpPort());
			}
			
			if (template.getHttpsPort() != null) {
				httpConfig.setHttpsPort(template.getHttpsPort());
			}
			
			// Begin nested lists:

			httpConfig.setHttpUsers(processTemplateHttpUsers(httpConfig.getHttpUsers(), template.getHttpUsers(), listMode));
		}
		
		return httpConfig;
	}
	
	/**
	 * Every template user needs a non-blank user name, checked before anything changes. Example
	 * with stored [alice, bob] and template [bob', carol]: ADD gives [alice, bob, carol]; UPDATE
	 * gives [alice, bob merged with bob', carol]; DELETE gives [alice]; REPLACE gives [bob merged
	 * with bob', carol]. Carol is the template object itself, with id 0.
	 */
	private List<Device.DeviceHttpConfig.DeviceHttpUser> processTemplateHttpUsers(List<Device.DeviceHttpConfig.DeviceHttpUser> entities, List<Device.DeviceHttpConfig.DeviceHttpUser> templates, BatchUpdateListMode listMode) {
		if (templates != null) {
			if (entities == null) {
				entities = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
			}
			
			Map<String, Device.DeviceHttpConfig.DeviceHttpUser> templateItems = new HashMap<String, Device.DeviceHttpConfig.DeviceHttpUser>();
			for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
				if ((template.getUserName() != null) && (!template.getUserName().trim().isEmpty())) {
					templateItems.put(template.getUserName(), template);
				} else {
					throw new InvalidParameterException("The username must be supplied in order to change an HTTP User");
				}
			}
			
			Map<String, Device.DeviceHttpConfig.DeviceHttpUser> entityItems = new HashMap<String, Device.DeviceHttpConfig.DeviceHttpUser>();
			for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
				entityItems.put(entity.getUserName(), entity);
			}
			
			// ADD appends to the list passed in, while the other modes build and return a new
			// list.
			switch (listMode) {
				case ADD: 
					// Add any new items that do not exist
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (!entityItems.containsKey(template.getUserName())) {
							
							// Force a new item
							template.setId(0L);
							entities.add(template);
						}
					}
					break;
				case UPDATE:
					List<Device.DeviceHttpConfig.DeviceHttpUser> newList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					// Add any new items that do not exist, and update any that are both in the current and the new list
					for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
						if (templateItems.containsKey(entity.getUserName())) {
							Device.DeviceHttpConfig.DeviceHttpUser newItem = applyTemplateChangesToHttpUser(entity, templateItems.get(entity.getUserName()));
							newList.add(newItem);
						} else {
							newList.add(entity);
						}
					}
					
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (!entityItems.containsKey(template.getUserName())) {
							
							// Force a new item
							template.setId(0L);
							newList.add(template);
						}
					}
					
					entities = newList;
					break;
				case DELETE:
					
					// Delete current items that are in the new list
					List<Device.DeviceHttpConfig.DeviceHttpUser> deleteList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					for (Device.DeviceHttpConfig.DeviceHttpUser entity : entities) {
						if (!templateItems.containsKey(entity.getUserName())) {
							deleteList.add(entity);
						}
					}
					
					entities = deleteList;
					break;
				default: // case REPLACE
					// Delete all current items, and create new objects from the ones passed in
					List<Device.DeviceHttpConfig.DeviceHttpUser> replaceList = new ArrayList<Device.DeviceHttpConfig.DeviceHttpUser>();
					
					for (Device.DeviceHttpConfig.DeviceHttpUser template : templates) {
						if (entityItems.containsKey(template.getUserName())) {
							replaceList.add(applyTemplateChangesToHttpUser(entityItems.get(template.getUserName()), template));
						}
						else {
							// Force a new item
							template.setId(0L);
							replaceList.add(template);
						}
					}
					
					entities = replaceList;
					break;
			}
		}
		
		return entities;
	}
	
	/**
	 * User name and password go through getStringFromTemplate, so a blank password in the template
	 * clears the user's password.
	 */
	private Device.DeviceHttpConfig.DeviceHttpUser applyTemplateChangesToHttpUser(Device.DeviceHttpConfig.DeviceHttpUser user, Device.DeviceHttpConfig.DeviceHttpUser template) {
		if (template != null) {
			if (user == null) {
				user = new Device.DeviceHttpConfig.DeviceHttpUser();
			}
			
			if (template.getUserName() != null) {
				user.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getPassword() != null) {
				user.setPassword(getStringFromTemplate(template.getPassword()));
			}
			
			if (template.getIsPrimaryAdmin() != null) {
				user.setIsPrimaryAdmin(template.getIsPrimaryAdmin());
			}
			
			if (template.getIsPasswordSet() != null) {
				user.setIsPasswordSet(template.getIsPasswordSet());
			}
			
			if (template.getIsAdmin() != null) {
				user.setIsAdmin(template.getIsAdmin());
			}
			
			if (template.getIsControl() != null) {
				user.setIsControl(template.getIsControl());
			}
			
			if (template.getIsDeletable() != null) {
				user.setIsDeletable(template.getIsDeletable());
			}
			
			if (template.getIsEnabled() != null) {
				user.setIsEnabled(template.getIsEnabled());
			}
		}
		
		return user;
	}
	
	private Device.DeviceSnmpConfig applyTemplateChangesToSnmpConfig(Device.DeviceSnmpConfig snmpConfig, Device.DeviceSnmpConfig template) {
		// V3 users and trap targets are merged only when the template has them; the other fields
		// follow the same null-means-keep rule.
		if (template != null) {
			if (snmpConfig == null) {
				snmpConfig = new Device.DeviceSnmpConfig();
			}
			
			if (template.getPort() != null) {
				snmpConfig.setPort(template.getPort());
			}
			
			if (template.getTransport() != null) {
				snmpConfig.setTransport(template.getTransport());
			}
			
			if (template.getReadCommunity() != null) {
				snmpConfig.setReadCommunity(getStringFromTemplate(template.getReadCommunity()));
			}
			
			if (template.getWriteCommunity() != null) {
				snmpConfig.setWriteCommunity(getStringFromTemplate(template.getWriteCommunity()));
			}
			
			if (template.getTrapCommunity() != null) {
				snmpConfig.setTrapCommunity(getStringFromTemplate(template.getTrapCommunity()));
			}
			
			if (template.getSnmpVersion() != null) {
				snmpConfig.setSnmpVersion(template.getSnmpVersion());
			}
			
			if (template.getV1v2cEnabled() != null) {
				snmpConfig.setV1v2cEnabled(template.getV1v2cEnabled());
			}
			
			if (template.getV3Enabled() != null) {
				snmpConfig.setV3Enabled(template.getV3Enabled());
			}
			
			if (template.getTimeout() != null) {
				snmpConfig.setTimeout(template.getTimeout());
			}
			
			if (template.getSnmpV3ReadUser() != null) {
				snmpConfig.setSnmpV3ReadUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3ReadUser(), template.getSnmpV3ReadUser()));
			}
			
			if (template.getSnmpV3WriteUser() != null) {
				snmpConfig.setSnmpV3WriteUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3WriteUser(), template.getSnmpV3WriteUser()));
			}
			
			if (template.getSnmpV3TrapUser() != null) {
				snmpConfig.setSnmpV3TrapUser(applyTemplateChangesToSnmpV3(snmpConfig.getSnmpV3TrapUser(), template.getSnmpV3TrapUser()));
			}
			
			if (template.getTrapTarget1() != null) {
				snmpConfig.setTrapTarget1(applyTemplateChangesToTrapTarget(snmpConfig.getTrapTarget1(), template.getTrapTarget1()));
			}
			
			if (template.getTrapTarget2() != null) {
				snmpConfig.setTrapTarget2(applyTemplateChangesToTrapTarget(snmpConfig.getTrapTarget2(), template.getTrapTarget2()));
			}
		}
		
		return snmpConfig;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpV3Config applyTemplateChangesToSnmpV3(Device.DeviceSnmpConfig.DeviceSnmpV3Config user, Device.DeviceSnmpConfig.DeviceSnmpV3Config template) {
		// Authentication and privacy protocols are strings here, so a blank value clears them like
		// the other string fields.
		if (template != null) {
			if (user == null) {
				user = new Device.DeviceSnmpConfig.DeviceSnmpV3Config();
			}
			
			if (template.getUserName() != null) {
				user.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getAuthProtocol() != null) {
				user.setAuthProtocol(getStringFromTemplate(template.getAuthProtocol()));
			}
			
			if (template.getIsAuthPasswordSet() != null) {
				user.setIsAuthPasswordSet(template.getIsAuthPasswordSet());
			}
			
			if (template.getAuthPassword() != null) {
				user.setAuthPassword(getStringFromTemplate(template.getAuthPassword()));
			}
			
			if (template.getPrivacyProtocol() != null) {
				user.setPrivacyProtocol(getStringFromTemplate(template.getPrivacyProtocol()));
			}
			
			if (template.getIsPrivacyPasswordSet() != null) {
				user.setIsPrivacyPasswordSet(template.getIsPrivacyPasswordSet());
			}
			
			if (template.getPrivacyPassword() != null) {
				user.setPrivacyPassword(getStringFromTemplate(template.getPrivacyPassword()));
			}
		}
		
		return user;
	}
	
	private Device.DeviceSnmpConfig.DeviceSnmpTrapTarget applyTemplateChangesToTrapTarget(Device.DeviceSnmpConfig.DeviceSnmpTrapTarget target, Device.DeviceSnmpConfig.DeviceSnmpTrapTarget template) {
		if (template != null) {
			if (target == null) {
				target = new Device.DeviceSnmpConfig.DeviceSnmpTrapTarget();
			}
			
			// Records whether the template set any field. Example: an IP address given with a null
			// version updates only the IP address.
			boolean hasContent = false;
			
			if (template.getIpAddress() != null) {
				hasContent = true;
				target.setIpAddress(getStringFromTemplate(template.getIpAddress()));
			}
			
			if (template.getVersion() != null) {
				hasContent = true;
				target.setVersion(getStringFromTemplate(template.getVersion()));
			}
			
			// A template with neither field set removes the trap target
			if (!hasContent) {
				target = null;
			}
		}
		
		return target;
	}
	
	private Device.DeviceEmailConfig applyTemplateChangesToEmailConfig(Device.DeviceEmailConfig emailConfig, Device.DeviceEmailConfig template, BatchUpdateListMode listMode) {
		if (template != null) {
			if (emailConfig == null) {
				emailConfig = new Device.DeviceEmailConfig();
			}
			
			if (template.getSmtpServer() != null) {
				emailConfig.setSmtpServer(getStringFromTemplate(template.getSmtpServer()));
			}
			
			if (template.getFromEmailAddress() != null) {
				emailConfig.setFromEmailAddress(getStringFromTemplate(template.getFromEmailAddress()));
			}
			
			if (template.getUserName() != null) {
				emailConfig.setUserName(getStringFromTemplate(template.getUserName()));
			}
			
			if (template.getPassword() != null) {
				emailConfig.setPassword(getStringFromTemplate(template.getPassword()));
			}
			
			if (template.getIsPasswordSet() != null) {
				emailConfig.setIsPasswordSet(template.getIsPasswordSet());
			}
			
			if (template.getSmtpPort() != null) {
				emailConfig.setSmtpPort(template.getSmtpPort());
			}
			
			// Begin nested lists:
			emailConfig.setEmailTargets(processTemplateEmailTargets(emailConfig.getEmailTargets(), template.getEmailTargets(), listMode));
		}
		
		return emailConfig;
	}
	
	/**
	 * Every template item needs a non-blank address. DELETE drops stored targets whose address is
	 * in the template. REPLACE keeps stored target objects for addresses already present,
	 * unchanged, and adds the other template items with id 0. Example: stored [a, b] and template
	 * [b, c]: ADD or UPDATE gives [a, b, c], DELETE gives [a], REPLACE gives [b, c].
	 */
	private List<Device.DeviceEmailConfig.DeviceEmailTarget> processTemplateEmailTargets(List<Device.DeviceEmailConfig.DeviceEmailTarget> entities, List<Device.DeviceEmailConfig.DeviceEmailTarget> templates, BatchUpdateListMode listMode) {
		if (templates != null) {
			if (entities == null) {
				entities = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
			}
			
			Map<String, Device.DeviceEmailConfig.DeviceEmailTarget> templateItems = new HashMap<String, Device.DeviceEmailConfig.DeviceEmailTarget>();
			for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
				if ((template.getEmailAddress() != null) && (!template.getEmailAddress().trim().isEmpty())) {
					templateItems.put(template.getEmailAddress(), template);
				} else {
					throw new InvalidParameterException("The email address must be supplied in order to change an Email Target");
				}
			}
			
			Map<String, Device.DeviceEmailConfig.DeviceEmailTarget> entityItems = new HashMap<String, Device.DeviceEmailConfig.DeviceEmailTarget>();
			for (Device.DeviceEmailConfig.DeviceEmailTarget entity : entities) {
				entityItems.put(entity.getEmailAddress(), entity);
			}
			
			switch (listMode) {
				case ADD: // An email target has nothing mutable besides its key, so adding and updating behave the same
				case UPDATE:
					// Add any new items that do not exist
					for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
						if (!entityItems.containsKey(template.getEmailAddress())) {
							
							// Force a new item
							template.setId(0L);
							entities.add(template);
						}
					}
					break;
				case DELETE:
					
					// Delete current items that are in the new list
					List<Device.DeviceEmailConfig.DeviceEmailTarget> deleteList = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
					
					for (Device.DeviceEmailConfig.DeviceEmailTarget entity : entities) {
						if (!templateItems.containsKey(entity.getEmailAddress())) {
							deleteList.add(entity);
						}
					}
					
					entities = deleteList;
					break;
				default: // case REPLACE
					// Delete all current items, and create new objects from the ones passed in
					List<Device.DeviceEmailConfig.DeviceEmailTarget> replaceList = new ArrayList<Device.DeviceEmailConfig.DeviceEmailTarget>();
					
					for (Device.DeviceEmailConfig.DeviceEmailTarget template : templates) {
						if (entityItems.containsKey(template.getEmailAddress())) {
							replaceList.add(entityItems.get(template.getEmailAddress()));
						}
						else {
							// Force a new item
							template.setId(0L);
							replaceList.add(template);
						}
					}
					
					entities = replaceList;
					break;
			}
		}
		
		return entities;
	}
	
	private Device.DeviceSystemConfig applyTemplateChangesToSystemConfig(Device.DeviceSystemConfig systemConfig, Device.DeviceSystemConfig template) {
		// Strings go through getStringFromTemplate, while the syslog flag and port are copied as
		// given.
		if (template != null) {
			if (systemConfig == null) {
				systemConfig = new Device.DeviceSystemConfig();
			}
			
			if (template.getLabel() != null) {
				systemConfig.setLabel(getStringFromTemplate(template.getLabel()));
			}
			
			if (template.getDescription() != null) {
				systemConfig.setDescription(getStringFromTemplate(template.getDescription()));
			}
			
			if (template.getAdminName() != null) {
				systemConfig.setAdminName(getStringFromTemplate(template.getAdminName()));
			}
			
			if (template.getAdminEmail() != null) {
				systemConfig.setAdminEmail(getStringFromTemplate(template.getAdminEmail()));
			}
			
			if (template.getAdminPhone() != null) {
				systemConfig.setAdminPhone(getStringFromTemplate(template.getAdminPhone()));
			}
			
			if (template.getLanguage() != null) {
				systemConfig.setLanguage(getStringFromTemplate(template.getLanguage()));
			}
			
			if (template.getTempUnits() != null) {
				systemConfig.setTempUnits(getStringFromTemplate(template.getTempUnits()));
			}
			
			if (template.getRemoteSyslogEnabled() != null) {
				systemConfig.setRemoteSyslogEnabled(template.getRemoteSyslogEnabled());
			}
			
			if (template.getRemoteSyslogIpAddress() != null) {
				systemConfig.setRemoteSyslogIpAddress(getStringFromTemplate(template.getRemoteSyslogIpAddress()));
			}
			
			if (template.getRemoteSyslogPort() != null) {
				systemConfig.setRemoteSyslogPort(template.getRemoteSyslogPort());
			}
		}
		
		return systemConfig;
	}
	
	private Device.ConnectionInfo applyTemplateChangesToConnectionInfo(Device.ConnectionInfo connectionInfo, Device.ConnectionInfo template) {
		// The timestamp, success flag, account type and connection type are copied as given; only
		// the message goes through getStringFromTemplate.
		if (template != null) {
			if (connectionInfo == null) {
				connectionInfo = new Device.ConnectionInfo();
			}
			
			if (template.getConnectionAttemptedDateTime() != null) {
				connectionInfo.setConnectionAttemptedDateTime(template.getConnectionAttemptedDateTime());
			}
			
			if (template.getConnectionSuccessful() != null) {
				connectionInfo.setConnectionSuccessful(template.getConnectionSuccessful());
			}
			
			if (template.getAccountType() != null) {
				connectionInfo.setAccountType(template.getAccountType());
			}
			
			if (template.getConnectionMessage() != null) {
				connectionInfo.setConnectionMessage(getStringFromTemplate(template.getConnectionMessage()));
			}
			
			if (template.getConnectionType() != null) {
				connectionInfo.setConnectionType(template.getConnectionType());
			}
		}
		
		return connectionInfo;
	}
	
	// Helper function to convert from UI string to template.
	private String getStringFromTemplate(String data) {
		
		// If the string was set to be blank, then have the template set it to null.
		if (data.trim().isEmpty()) {
			data = null;
		}
		
		// Every caller checks for null first. Example: "  " returns null, while " x " comes back
		// unchanged and untrimmed.
		return data;
	}
	
	/**
	 * Nulls, in place, the HTTP user passwords, the three SNMP V3 users' authentication and
	 * privacy passwords, and the e-mail password. The isPasswordSet flags are left as they are, so
	 * a reader can still tell that a password exists.
	 */
	public static void hideDevicePasswords(Device device) {
		if (device != null) {
			Device.DeviceHttpConfig httpConfig = device.getHttpConfig();
			if (httpConfig != null) {
				List<Device.DeviceHttpConfig.DeviceHttpUser> httpUsers = httpConfig.getHttpUsers();
				if (httpUsers != null) {
					for (Device.DeviceHttpConfig.DeviceHttpUser httpUser : httpUsers) {
						httpUser.setPassword(null);
					}
				}
			}
			
			Device.DeviceSnmpConfig snmpConfig = device.getSnmpConfig();
			if (snmpConfig != null) {
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3ReadUser());
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3WriteUser());
				DeviceService.hideSnmpV3Passwords(snmpConfig.getSnmpV3TrapUser());
			}
			
			Device.DeviceEmailConfig emailConfig = device.getEmailConfig();
			if (emailConfig != null) {
				emailConfig.setPassword(null);
			}
		}
	}
	
	/**
	 * Clears both passwords of one V3 user; a null user is skipped.
	 */
	private static void hideSnmpV3Passwords(Device.DeviceSnmpConfig.DeviceSnmpV3Config snmpV3Config) {
		if (snmpV3Config != null) {
			snmpV3Config.setAuthPassword(null);
			snmpV3Config.setPrivacyPassword(null);
		}
	}
}
