/*
 * Builds the metadata DTOs that clients read to set up analytics data sets and device, point,
 * tenant, report and reportlet views. Static parts come straight from enums such as time frames,
 * roll-ups, units, manufacturers and device types. Dynamic parts query the injected services for
 * the instances matching a filter and reduce their points to shared or partially shared names.
 * Data set category metadata runs a fixed pipeline: check the category against enabled features,
 * add its static entries, merge per-instance point entries when a filter is present, then append
 * custom field names for rack, asset and tenant categories. Report and reportlet group names are
 * read inside a Hibernate transaction managed by hand.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.svc.CircuitDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.DeviceDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.GroupDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.RackDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.TenantDtoBuilder;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DevicesMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DisplayValueMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.PointsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportletsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemUnitsDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.TenantsMetadataDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class MetadataService {

    /**
     * The constructor sets each collaborator once, and the class has no other fields, so it keeps
     * no state between calls.
     */
    private final CircuitDtoBuilder circuitDtoBuilder;
    private final CollectionService collectionService;
    private final CustomFieldDomainService customFieldDomainService;
    private final DeviceDtoBuilder deviceDtoBuilder;
    private final DeviceService deviceService;
    private final GroupDtoBuilder groupDtoBuilder;
    private final HibernateReportDao hibernateReportDao;
    private final HibernateReportletDao hibernateReportletDao;
    private final PointMetadataService pointMetadataService;
    private final PointService pointService;
    private final RackDtoBuilder rackDtoBuilder;
    private final SystemFeatureService systemFeatureService;
    private final TenantService tenantService;
    private final TenantDtoBuilder tenantDtoBuilder;

    /**
     * Reports the JVM default time zone as it stands at the moment of the call, as a short
     * localized name plus a signed HHMM offset string.
     */
    public SystemMetadataDto getSystemMetadata() {
        SystemMetadataDto systemMetadataDto = new SystemMetadataDto();
        Date now = new Date();
        // Calendar.getInstance() uses the default time zone, so this reflects the server's zone;
        // only the display name is localized, with the user's locale.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // Passing inDaylightTime(now) picks the daylight-saving short name while DST is in effect
        // and the standard one otherwise, so the name agrees with the offset computed below.
        String timeZoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(now), TimeZone.SHORT, LocaleService.getUserLocale());

        // getOffset(long) includes any daylight-saving shift in effect at now, so despite the
        // variable name this is the current total offset from UTC in milliseconds, not the zone's
        // standard raw offset.
        int rawOffset = timeZone.getOffset(now.getTime());
        // The sign is split off here and added back as modifier, because integer division and % on
        // a negative value would give negative hours and minutes.
        int rawOffsetAbs = Math.abs(rawOffset);
        // Example: an offset of 19,800,000 ms is 330 whole minutes, and 330 % 60 gives 30; the
        // hours line gives 19,800,000 / 3,600,000 = 5, so the result is "+0530".
        int minutes = (rawOffsetAbs / (60 * 1000)) % 60;
        int hours   = (rawOffsetAbs / (60 * 60 * 1000)) % 24;
        // Zero counts as positive, so UTC itself is reported as "+0000", while -14,400,000 ms
        // becomes "-0400".
        String modifier = rawOffset >= 0 ? "+" : "-";
        systemMetadataDto.setTimezone(timeZoneDisplayName);
        systemMetadataDto.setTimezoneOffset(String.format("%s%02d%02d", modifier, hours, minutes));

        return systemMetadataDto;
    }

    /**
     * Lists every SystemUnits constant in declaration order; copying into a new ArrayList gives
     * the DTO a resizable list instead of the fixed-size view that Arrays.asList returns.
     */
    public SystemUnitsDto getSystemUnits() {
        SystemUnitsDto systemUnitsDto = new SystemUnitsDto();
        systemUnitsDto.setUnits(new ArrayList<SystemUnits>(Arrays.asList(SystemUnits.values())));
        return systemUnitsDto;
    }

    /**
     * Each of the three lists pairs an enum constant's display name with its name(), in
     * declaration order, so clients get a label to show and the constant name as the value.
     */
    public DataSetMetadataDto getDataSetMetadata() {
        DataSetMetadataDto dataSetMetadataDto = new DataSetMetadataDto();

        ArrayList<DisplayValueMetadataDto> timeFrameList = new ArrayList<>();
        for (DataSetQuery.TimeFrame timeFrame : DataSetQuery.TimeFrame.values()) {
            timeFrameList.add(new DisplayValueMetadataDto(timeFrame.getDisplayName(), timeFrame.name()));
        }
        dataSetMetadataDto.setTimeFrames(timeFrameList);

        ArrayList<DisplayValueMetadataDto> rollUpList = new ArrayList<>();
        for (DataSetQuery.RollUp rollup : DataSetQuery.RollUp.values()) {
            rollUpList.add(new DisplayValueMetadataDto(rollup.getDisplayName(), rollup.name()));
        }
        dataSetMetadataDto.setRollUps(rollUpList);

        ArrayList<DisplayValueMetadataDto> rollUpFunctionList = new ArrayList<>();
        for (DataSetQuery.RollUpFunction rollUpFunction : DataSetQuery.RollUpFunction.values()) {
            rollUpFunctionList.add(new DisplayValueMetadataDto(rollUpFunction.getDisplayName(), rollUpFunction.name()));
        }
        dataSetMetadataDto.setRollUpFunctions(rollUpFunctionList);

        return dataSetMetadataDto;
    }

    /**
     * Entries come in a fixed order: static category entries whose feature is enabled, then the
     * filter-derived point entries sorted by name, then custom field names. Throws
     * InvalidParameterException when the query has no category or the category's feature is
     * switched off, so a disabled category cannot be described at all.
     */
    public DataSetCategoryMetadataDto getDataSetCategoryMetadata(DataSetQuery dataSetQuery) {
        DataSetCategoryMetadataDto dataSetCategoryMetadataDto = new DataSetCategoryMetadataDto();

        DataSetQuery.Category category = dataSetQuery.getCategory();
        if (category == null || !systemFeatureService.isFeatureEnabled(category.getFeature())) {
            throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);
        }

        dataSetCategoryMetadataDto.setCategory(category.name());
        // The display name is the enum name run through StringUtils.toTitleCase, so categories
        // store no separate display string.
        dataSetCategoryMetadataDto.setDisplayName(StringUtils.toTitleCase(category.name()));
        
        // Each static entry is checked against its own feature, so a category can be enabled while
        // some of its entries stay hidden.
        for (CategoryEntry.Entry entry : CategoryEntry.getCategoryEntries(category) ) {
            if (!systemFeatureService.isFeatureEnabled(entry.getFeature())) {
                continue;
            } else {
                dataSetCategoryMetadataDto.addEntry(new DataSetCategoryMetadataDto.Entry(entry));
            }
        }

        // Dynamic entries are computed only when a filter is given, because they come from the
        // concrete instances the filter selects. Without a filter, only static and custom field
        // entries are returned.
        if (dataSetQuery.getFilter() != null) {
            List<DataSetCategoryMetadataDto> dataSetMetadataList = getDynamicDataSetEntryMetadata(dataSetQuery);
            List<DataSetCategoryMetadataDto.Entry> entries = getMergedDataSetEntries(dataSetMetadataList);
            dataSetCategoryMetadataDto.addEntries(entries);
        }

        // Only RACK, ASSET and TENANT have custom field domains here; other categories get no
        // custom field entries.
        if (DataSetQuery.Category.RACK.equals(category)) {
            dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK)));
        } else if (DataSetQuery.Category.ASSET.equals(category)) {
            dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET)));
        } else if (DataSetQuery.Category.TENANT.equals(category)) {
            dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT)));
        }

        return dataSetCategoryMetadataDto;
    }


    /**
     * Dispatches to the per-category builder. ASSET and any other category without a case fall to
     * default and yield an empty list, which the merge step turns into no extra entries.
     */
    private List<DataSetCategoryMetadataDto> getDynamicDataSetEntryMetadata(DataSetQuery dataSetQuery) {
        List<DataSetCategoryMetadataDto> dataSetCategoryMetadataDtos = new ArrayList<>();

        switch (dataSetQuery.getCategory()) {
            case CIRCUIT:
                dataSetCategoryMetadataDtos = getDynamicCircuitMetadata(dataSetQuery);
                break;
            case DEVICE:
                dataSetCategoryMetadataDtos = getDynamicDeviceMetadata(dataSetQuery);
                break;
            case GROUP:
                dataSetCategoryMetadataDtos = getDynamicGroupMetadata(dataSetQuery);
                break;
            case RACK:
                dataSetCategoryMetadataDtos = getDynamicRackMetadata(dataSetQuery);
                break;
            case TENANT:
                dataSetCategoryMetadataDtos = getDynamicTenantMetadata(dataSetQuery);
                break;
            default:
                break;
        }

        return dataSetCategoryMetadataDtos;
    }

    /**
     * The matching DTO builder resolves the instances the query selects. For each instance, a
     * metadata DTO is built carrying the category name, the builder's category id for that
     * instance and the point entries from PointMetadataService. Keeping one DTO per instance lets
     * getMergedDataSetEntries compare entry names across instances.
     */
    private List<DataSetCategoryMetadataDto> getDynamicCircuitMetadata(DataSetQuery dataSetQuery)  {
        List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

        List<CircuitDto> circuitDtos = circuitDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
        for (CircuitDto circuitDto : circuitDtos) {
            DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
            metadataDto.setCategory(DataSetQuery.Category.CIRCUIT.name());
            metadataDto.setCategoryId(circuitDtoBuilder.getCategoryId(circuitDto));
            metadataDto.setEntries(pointMetadataService.buildCircuitPointEntryMetadata(circuitDto));

            dataSetMetadataList.add(metadataDto);
        }

        return dataSetMetadataList;
    }

    /**
     * Same shape as the circuit variant, using the device builder and device point entries.
     */
    private List<DataSetCategoryMetadataDto> getDynamicDeviceMetadata(DataSetQuery dataSetQuery)  {
        List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

        List<DeviceDto> deviceDtos = deviceDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
        for (DeviceDto deviceDto : deviceDtos) {
            DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
            metadataDto.setCategory(DataSetQuery.Category.DEVICE.name());
            metadataDto.setCategoryId(deviceDtoBuilder.getCategoryId(deviceDto));
            metadataDto.setEntries(pointMetadataService.buildDevicePointEntryMetadata(deviceDto));

            dataSetMetadataList.add(metadataDto);
        }

        return dataSetMetadataList;
    }

    /**
     * Same shape again for groups; each group becomes one data set in the later merge.
     */
    private List<DataSetCategoryMetadataDto> getDynamicGroupMetadata(DataSetQuery dataSetQuery)  {
        List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

        List<GroupDto> groupDtos = groupDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
        for (GroupDto groupDto : groupDtos) {
            DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
            metadataDto.setCategory(DataSetQuery.Category.GROUP.name());
            metadataDto.setCategoryId(groupDtoBuilder.getCategoryId(groupDto));
            metadataDto.setEntries(pointMetadataService.buildGroupPointEntryMetadata(groupDto));

            dataSetMetadataList.add(metadataDto);
        }

        return dataSetMetadataList;
    }

    /**
     * Rack instances follow the same pattern, with entries built from each rack's points.
     */
    private List<DataSetCategoryMetadataDto> getDynamicRackMetadata(DataSetQuery dataSetQuery) {
        List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

        List<RackDto> rackDtos = rackDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
        for (RackDto rackDto : rackDtos) {
            DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
            metadataDto.setCategory(DataSetQuery.Category.RACK.name());
            metadataDto.setCategoryId(rackDtoBuilder.getCategoryId(rackDto));
            metadataDto.setEntries(pointMetadataService.buildRackPointEntryMetadata(rackDto));

            dataSetMetadataList.add(metadataDto);
        }

        return dataSetMetadataList;
    }

    /**
     * Tenant instances follow the same pattern, with entries built from each tenant's points.
     */
    private List<DataSetCategoryMetadataDto> getDynamicTenantMetadata(DataSetQuery dataSetQuery) {
        List<DataSetCategoryMetadataDto> dataSetMetaDataList = new ArrayList<>();

        List<TenantDto> tenantDtos = tenantDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
        for (TenantDto tenantDto : tenantDtos) {
            DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
            metadataDto.setCategory(DataSetQuery.Category.TENANT.name());
            metadataDto.setCategoryId(tenantDtoBuilder.getCategoryId(tenantDto));
            metadataDto.setEntries(pointMetadataService.buildTenantPointEntryMetadata(tenantDto));

            dataSetMetaDataList.add(metadataDto);
        }

        return dataSetMetaDataList;
    }

    /**
     * Merges the per-instance entry lists into one list of unique names, keeping the first Entry
     * seen for each name and counting how often that name occurs. A name whose count is below the
     * number of data sets is flagged as only partially matching the filter. Example: entries {a,
     * b}, {a} and {a, c} give a=3, b=1, c=1, so b and c are flagged and the result is a, b, c. A
     * null list gives an empty result.
     */
    private static List<DataSetCategoryMetadataDto.Entry> getMergedDataSetEntries(List<DataSetCategoryMetadataDto> dataSetMetadataList) {
        List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
        HashMap<String, Integer> entryNameMap = new HashMap<>();

        if (dataSetMetadataList != null) {
            for (DataSetCategoryMetadataDto metadataDto : dataSetMetadataList) {
                // A data set with null entries adds nothing to the counts but still counts toward
                // dataSetMetadataList.size() in the partial-match check below.
                if (metadataDto.getEntries() != null) {
                    for (DataSetCategoryMetadataDto.Entry entryDto : metadataDto.getEntries()) {
                        String name = entryDto.getName();
                        if (entryNameMap.containsKey(name)) {
                            entryNameMap.put(name, entryNameMap.get(name) + 1);
                        } else {
                            entryNameMap.put(name, 1);
                            // Only the first Entry seen for a name is kept, so its other fields
                            // come from the earliest data set that contains that name.
                            entryDtoList.add(entryDto);
                        }
                    }
                }
            }

            // Entries not present in every data set only partially match the filter
            for (DataSetCategoryMetadataDto.Entry entryDto : entryDtoList) {
                if (entryNameMap.get(entryDto.getName()) < dataSetMetadataList.size()) {
                    entryDto.setPartiallyMatchesFilter(true);
                }
            }

            // The merged list is ordered by name alone, using natural String order, so uppercase
            // names sort before lowercase ones.
            entryDtoList.sort(Comparator.comparing(DataSetCategoryMetadataDto.Entry::getName));
        }

        return entryDtoList;
    }

    /**
     * Turns plain custom field names into entries marked non-historical, non-numeric, not a
     * collection and not partial, preserving the input order; a null list yields an empty list.
     */
    private static List<DataSetCategoryMetadataDto.Entry> convertCustomFieldsToEntries(List<String> customFieldNames) {
        List<DataSetCategoryMetadataDto.Entry> categoryMetadataEntries = new ArrayList<>();

        if (customFieldNames != null) {
            for (String fieldName : customFieldNames) {
                DataSetCategoryMetadataDto.Entry entry = new DataSetCategoryMetadataDto.Entry();
                entry.setHistorical(false);
                entry.setNumeric(false);
                entry.setCollection(false);
                entry.setName(fieldName);
                entry.setPartiallyMatchesFilter(false);

                categoryMetadataEntries.add(entry);
            }
        }

        return categoryMetadataEntries;
    }


    /**
     * Manufacturers are reported by enum name, models by display name, and device types with
     * name() as both label and value. Common KPI references are filled only when a query with a
     * filter is given; otherwise that field is left unset.
     */
    public DevicesMetadataDto getDevicesMetadata(Query query) {
        DevicesMetadataDto devicesMetadataDto = new DevicesMetadataDto();

        List<String> manufacturers = new ArrayList<>();
        for (DeviceManufacturer manufacturer : DeviceManufacturer.values()) {
            manufacturers.add(manufacturer.name());
        }
        devicesMetadataDto.setManufacturers(manufacturers);

        ArrayList<String> models = new ArrayList<>();
        for (DeviceModel model : DeviceModel.values()) {
            models.add(model.getDisplayName());
        }
        devicesMetadataDto.setModels(models);

        List<DisplayValueMetadataDto> deviceTypes = new ArrayList<>();
        for (DeviceType deviceType : DeviceType.values()) {
            deviceTypes.add(new DisplayValueMetadataDto(deviceType.name(), deviceType.name()));
        }
        devicesMetadataDto.setDeviceTypes(deviceTypes);

        if (query != null && query.getFilter() != null) {
            // Points are fetched one device at a time, so this makes one getPointsByDeviceId call
            // per matching device.
            QueryResult<DeviceDto> deviceResults = deviceService.getDevices(query);

            if (CollectionUtils.isNotEmpty(deviceResults.getResults())) {
                List<PointDto> pointDtos = new ArrayList<>();
                for (DeviceDto deviceDto : deviceResults.getResults()) {
                    QueryResult<PointDto> pointsByDeviceId = pointService.getPointsByDeviceId(deviceDto.getId(), null);
                    pointDtos.addAll(pointsByDeviceId.getResults());
                }

                if (CollectionUtils.isNotEmpty(pointDtos)) {
                    // Points are regrouped by the device id each point reports, giving one set of
                    // KPI reference strings per device; the HashSet drops references repeated
                    // within a device.
                    Map<String, Set<String>> deviceIdToPointNamesMap = new HashMap<>();
                    for (PointDto pointDto : pointDtos) {
                        if (!deviceIdToPointNamesMap.containsKey(pointDto.getDevice().getId())) {
                            deviceIdToPointNamesMap.put(pointDto.getDevice().getId(), new HashSet<>());
                        }

                        deviceIdToPointNamesMap.get(pointDto.getDevice().getId()).add(deviceService.getDeviceKpiReference(pointDto));
                    }

                    // The intersection is seeded with the first device's set and narrowed by each
                    // later one, leaving only references shared by every device that has points.
                    // Example: device A with {kW, temp} and device B with {kW} leave {kW}. Devices
                    // that returned no points never enter the map, so they do not empty the
                    // intersection. The TreeSet keeps the result sorted.
                    Set<String> commonKpiReferences = new TreeSet<>();
                    boolean firstPass = true;
                    for (Set<String> pointNames : deviceIdToPointNamesMap.values()) {
                        if (firstPass) {
                            commonKpiReferences.addAll(pointNames);
                        } else {
                            commonKpiReferences.retainAll(pointNames);
                        }
                        firstPass = false;
                    }

                    devicesMetadataDto.setCommonKpiReferences(new ArrayList<>(commonKpiReferences));
                }
            }
        }

        return devicesMetadataDto;
    }

    /**
     * Counts the points matching the query by type. For ENUM points, it keeps only the enum values
     * that all of them share. Types outside the four cases fall to default and are counted
     * nowhere.
     */
    public PointsMetadataDto getPointsMetadata(Query query) {
        PointsMetadataDto pointsMetadataDto = new PointsMetadataDto();
        QueryResult<PointDto> points = pointService.getPoints(query);

        int numericPoints = 0;
        int booleanPoints = 0;
        int enumPoints = 0;
        int stringPoints = 0;
        Set<String> enumValues = new TreeSet<>();

        // Only an ENUM point clears firstPass, so the first ENUM point in the results seeds the
        // set even if other points come before it. Example: enum points with values {OFF, ON} and
        // {OFF, ON, AUTO} leave {OFF, ON}; with no ENUM points the list stays empty.
        boolean firstPass = true;

        for (PointDto pointDto : points.getResults()) {
            switch (pointDto.getType()) {
                case NUMERIC:
                    numericPoints++;
                    break;
                case BOOLEAN:
                    booleanPoints++;
                    break;
                case ENUM:
                    enumPoints++;
                    List<String> pointEnumValues = pointService.getPointEnumValues(pointDto);
                    if (firstPass) {
                        enumValues.addAll(pointEnumValues);
                    } else {
                        enumValues.retainAll(pointEnumValues);
                    }
                    firstPass = false;
                    break;
                case STRING:
                    stringPoints++;
                    break;
                default:
                    break;
            }
        }

        pointsMetadataDto.setNumericPoints(numericPoints);
        pointsMetadataDto.setBooleanPoints(booleanPoints);
        pointsMetadataDto.setEnumPoints(enumPoints);
        pointsMetadataDto.setStringPoints(stringPoints);
        // Because enumValues is a TreeSet, the values are returned in natural string order, not in
        // the order any point defines them.
        pointsMetadataDto.setEnumValues(new ArrayList<>(enumValues));

        return pointsMetadataDto;
    }

    /**
     * Reads report group names inside a transaction opened and ended here. em starts as null so
     * the catch block can still run when startTransaction itself fails; in that case
     * rollbackTransaction receives null.
     */
    public ReportsMetadataDto getReportsMetadata() {
        EntityManager em = null;
        ReportsMetadataDto reportsMetadataDto = new ReportsMetadataDto();

        List<String> groups;
        try {
            em = HibernateTransactionManager.startTransaction();
            groups = hibernateReportDao.getGroupNames(em);
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        reportsMetadataDto.setGroups(groups);
        return reportsMetadataDto;
    }

    /**
     * Same transaction pattern as getReportsMetadata, reading reportlet group names instead.
     */
    public ReportletsMetadataDto getReportletsMetadata() {
        EntityManager em = null;
        ReportletsMetadataDto reportletsMetadataDto = new ReportletsMetadataDto();

        List<String> groups;
        try {
            em = HibernateTransactionManager.startTransaction();
            groups = hibernateReportletDao.getGroupNames(em);
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        reportletsMetadataDto.setGroups(groups);
        return reportletsMetadataDto;
    }

    /**
     * Tenant custom field names are always set. Common KPI references are computed only when a
     * query is given; a query matching no tenants leaves that list empty.
     */
    public TenantsMetadataDto getTenantsMetadata(Query query) {
        TenantsMetadataDto tenantsMetadataDto = new TenantsMetadataDto();

        tenantsMetadataDto.setCustomFields(customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));

        if (query != null) {
            QueryResult<TenantDto> tenants = tenantService.getTenants(query);

            List<String> commonPointNames = new ArrayList<>();
            boolean initialPass = true;
            for (TenantDto tenantDto : tenants.getResults()) {
                // Each tenant's output points are loaded through its collection, with one
                // getCollection call per tenant, and reduced to their names.
                CollectionDto tenantCollection = collectionService.getCollection(tenantDto.getCollectionId(), true);
                List<String> pointNames = tenantCollection.getOutputPoints().stream().map(PointDto::getName).collect(Collectors.toList());
                // The first tenant's names seed the list and later tenants narrow it with
                // retainAll. Because this is a List rather than a Set, the result keeps the first
                // tenant's order and any duplicate names it had. Example: tenants with outputs
                // [kW, kWh] and [kWh] leave [kWh].
                if (initialPass) {
                    commonPointNames.addAll(pointNames);
                    initialPass = false;
                    continue;
                }
                commonPointNames.retainAll(pointNames);
            }

            tenantsMetadataDto.setCommonKpiReferences(commonPointNames);
        }

        return tenantsMetadataDto;
    }

    public MetadataService(
        CircuitDtoBuilder circuitDtoBuilder,
        CollectionService collectionService,
        CustomFieldDomainService customFieldDomainService,
        DeviceDtoBuilder deviceDtoBuilder,
        DeviceService deviceService,
        GroupDtoBuilder groupDtoBuilder,
        HibernateReportDao hibernateReportDao,
        HibernateReportletDao hibernateReportletDao,
        PointMetadataService pointMetadataService,
        PointService pointService,
        RackDtoBuilder rackDtoBuilder,
        SystemFeatureService systemFeatureService,
        TenantService tenantService,
        TenantDtoBuilder tenantDtoBuilder
    ) {
        this.circuitDtoBuilder = circuitDtoBuilder;
        this.collectionService = collectionService;
        this.customFieldDomainService = customFieldDomainService;
        this.deviceDtoBuilder = deviceDtoBuilder;
        this.deviceService = deviceService;
        this.groupDtoBuilder = groupDtoBuilder;
        this.hibernateReportDao = hibernateReportDao;
        this.hibernateReportletDao = hibernateReportletDao;
        this.pointMetadataService = pointMetadataService;
        this.pointService = pointService;
        this.rackDtoBuilder = rackDtoBuilder;
        this.systemFeatureService = systemFeatureService;
        this.tenantService = tenantService;
        this.tenantDtoBuilder = tenantDtoBuilder;
    }
}
