/*
 * Supplies alarm-count entries for the devices found under the station's drivers folder, keyed by
 * each device data's uuid. getAllInstances gathers the device data components, narrowed to the
 * uuids a query names. buildEntry looks each device up in a map of open alarm counts. That map is
 * built lazily from a single AlarmService.getAlarms call the first time an entry needs it, then
 * reused for the builder's life, so every device in one build sees the same snapshot.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.sys.Context;

/**
 * The station's part of the DEVICE data sets: the alarm count of each device, by the device
 * data's uuid (the device's collection id in the web application), which the web application
 * merges into its own device data sets. A device's alarm count is the number of its alarms still
 * open: not yet both acknowledged and back to normal.
 */
public class DeviceDtoBuilder extends NiagaraDtoBuilder<BDeviceData> {

    private final AlarmService alarmService = new AlarmService();

    /**
     * Open alarms by collection id, counted once per builder.
     */
    private Map<String, Integer> alarmCounts;

    DeviceDtoBuilder(Context cx) {
        super(cx);
    }

    @Override
    protected DataSetDto createDataSet(BDeviceData deviceData) {
        DataSetDto dataSetDto = new DataSetDto();
        dataSetDto.setDeviceName(deviceData.getDeviceName());
        return dataSetDto;
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.DEVICE;
    }

    /**
     * A device data without a uuid gives null, so it is left out.
     */
    @Override
    public String getCategoryId(BDeviceData deviceData) {
        String uuid = deviceData.getUuid();
        // Blank uuids count as missing, so a uuid of only spaces also gives null.
        return uuid == null || uuid.trim().isEmpty() ? null : uuid;
    }

    @Override
    public String getDisplayName(BDeviceData deviceData) {
        return deviceData.getDeviceName();
    }

    @Override
    public List<BDeviceData> getAllInstances(Query query) {
        List<String> categoryIds = getCategoryIdsFromQuery(query);
        List<BDeviceData> instances = new ArrayList<>();
        for (BDeviceData deviceData : EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BDeviceData.class)) {
            // Null ids mean the query does not narrow the devices, so all are kept; otherwise only
            // exact uuid matches are kept.
            if (categoryIds == null || categoryIds.contains(deviceData.getUuid())) {
                instances.add(deviceData);
            }
        }
        return instances;
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, BDeviceData deviceData, DataSetQuery.EntrySelector entrySelector) {
        // Only the alarm count entry is filled; any other entry name leaves the entry without
        // values.
        if (CategoryEntry.DEVICE.ALARM_COUNT.equalsName(entrySelector.getEntryName())) {
            Integer count = getAlarmCounts().get(deviceData.getUuid());
            // A device with no open alarms is absent from the map and reports 0.
            entryDto.setValues(createSingleValueList(String.valueOf(count == null ? 0 : count)));
        }
    }

    private Map<String, Integer> getAlarmCounts() {
        if (alarmCounts == null) {
            alarmCounts = new HashMap<>();
            // Fetches all alarms with no query, in this builder's context.
            for (AlarmDto alarmDto : alarmService.getAlarms(null, cx).getResults()) {
                // An alarm stays open while either condition is missing, so one that is
                // acknowledged but not back to normal is counted, and so is one that is back to
                // normal but unacknowledged.
                boolean closed = alarmDto.isAcknowledged() && alarmDto.getNormalTime() != null;
                if (!closed && alarmDto.getCollectionId() != null) {
                    // Alarms without a collection id are skipped; merge adds 1 per alarm, so three
                    // open alarms for one id give 3.
                    alarmCounts.merge(alarmDto.getCollectionId(), 1, Integer::sum);
                }
            }
        }
        return alarmCounts;
    }
}
