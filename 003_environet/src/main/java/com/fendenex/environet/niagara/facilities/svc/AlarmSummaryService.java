/*
 * Groups the station's alarms by the ord list of their source and describes each group by the
 * point or device behind it. The category id is a reversible encoding of that ord list: encode
 * makes unpadded URL-safe Base64 of its UTF-8 text, and decode rebuilds the list, so
 * getAlarmSummary can look up the alarms of one source again. Both getters build a summary through
 * convertToDto from the first alarm record found for a source.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * Alarm summaries: the alarms of the station grouped by their source. A summary is identified by
 * its category id, the source's ord list encoded as URL-safe Base64 text, so the id travels in a
 * URL or a query filter and decodes back to the source. The summary names the point the alarms
 * came from by the point's id, or, for alarms of a device itself, the device by its collection
 * id; the web application fills in the rest.
 */
public class AlarmSummaryService {

    /**
     * Encodes the category id of the summary an alarm is counted in.
     *
     * @param alarmRecord the alarm
     * @return the id of the alarm's source
     */
    public static String encodeAlarmSummaryCategoryId(BAlarmRecord alarmRecord) {
        return encodeAlarmSummaryCategoryId(alarmRecord.getSource());
    }

    /**
     * Encodes the category id of an alarm source.
     *
     * @param source the source's ord list
     * @return the id
     */
    public static String encodeAlarmSummaryCategoryId(BOrdList source) {
        // A null source is encoded the same way as an empty ord list.
        String ords = source == null ? "" : source.encodeToString();
        // With '-' and '_' in place of '+' and '/' and no padding, the id needs no escaping in a
        // URL; e.g. the two bytes "ab" become "YWI" rather than "YWI=".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ords.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a category id back to the source's ord list.
     *
     * @param alarmSummaryCategoryId the id
     * @return the source, or BOrdList.NULL (which no alarm has) for text that is not an id
     */
    public static BOrdList decodeAlarmSummaryCategoryId(String alarmSummaryCategoryId) {
        if (alarmSummaryCategoryId == null || alarmSummaryCategoryId.trim().isEmpty()) {
            return BOrdList.NULL;
        }
        String ords;
        try {
            // The URL-safe decoder accepts the unpadded form the encoder writes; surrounding
            // spaces are trimmed first.
            ords = new String(Base64.getUrlDecoder().decode(alarmSummaryCategoryId.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not Base64 of this alphabet ends as BOrdList.NULL rather than an error,
            // so getAlarmSummary ends in its not-found error.
            EnvironetLogging.coreTrace(AlarmSummaryService.class, "Not an alarm summary id: " + alarmSummaryCategoryId);
            return BOrdList.NULL;
        }
        List<BOrd> ordList = new ArrayList<>();
        // Each non-blank line becomes one ord; blank lines, such as one after a trailing line
        // break, are skipped.
        for (String ord : ords.split("\n")) {
            if (!ord.trim().isEmpty()) {
                ordList.add(BOrd.make(ord));
            }
        }
        return BOrdList.make(ordList.toArray(new BOrd[0]));
    }

    /**
     * Gets the summary of one source.
     *
     * @param alarmSummaryCategoryId the source's id
     * @param cx context
     * @return the summary
     * @throws EntityNotFoundException when no alarm has that source
     */
    public AlarmSummaryDto getAlarmSummary(String alarmSummaryCategoryId, Context cx) {
        BOrdList source = decodeAlarmSummaryCategoryId(alarmSummaryCategoryId);
        // An empty ord list is not looked up, so it ends in the not-found error below.
        Cursor cursor = source.size() == 0 ? null : AlarmUtils.getAlarmsForSource(source);
        if (cursor != null) {
            // The summary is built from the first alarm record found; later records are not read.
            while (cursor.next()) {
                Object alarmObj = cursor.get();
                if (alarmObj instanceof BAlarmRecord) {
                    return convertToDto((BAlarmRecord) alarmObj, cx);
                }
            }
        }
        throw new EntityNotFoundException("An alarm summary with the categoryId '" + alarmSummaryCategoryId + "' was not found.");
    }

    /**
     * Gets the summaries of every source with alarms, filtered, ordered and paged by the query.
     *
     * @param query the query (null for all)
     * @param cx context
     * @return the summaries
     */
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query, Context cx) {
        // Keyed by source so that each source gives one summary, in the order its first alarm
        // comes from the cursor.
        Map<BOrdList, AlarmSummaryDto> summaries = new LinkedHashMap<>();
        Cursor cursor = AlarmUtils.getAllAlarms();
        // A null cursor simply yields no summaries.
        while (cursor != null && cursor.next()) {
            Object alarmObj = cursor.get();
            if (alarmObj instanceof BAlarmRecord) {
                BAlarmRecord alarmRecord = (BAlarmRecord) alarmObj;
                if (!summaries.containsKey(alarmRecord.getSource())) {
                    summaries.put(alarmRecord.getSource(), convertToDto(alarmRecord, cx));
                }
            }
        }
        return Query.executeQuery(query, new ArrayList<>(summaries.values()));
    }

    /**
     * Builds the summary of an alarm's source.
     *
     * @param alarmRecord an alarm of the source
     * @param cx context
     * @return the summary
     */
    public AlarmSummaryDto convertToDto(BAlarmRecord alarmRecord, Context cx) {
        AlarmSummaryDto alarmSummaryDto = new AlarmSummaryDto();
        // The id is computed from the record's source, so any alarm of the same source gives the
        // same id.
        alarmSummaryDto.setId(encodeAlarmSummaryCategoryId(alarmRecord));

        PointDto pointDto = new PointDto();
        BIAlarmSource alarmSource = AlarmUtils.getAlarmSource(alarmRecord);
        BComponent device = null;
        // The source decides where the point and device come from. An alarm extension gives its
        // parent point and that point's device; an SNMP traps component gives the device two
        // levels up; any other component gives its own device; anything else gives neither.
        if (alarmSource instanceof BAlarmSourceExt) {
            BControlPoint point = ((BAlarmSourceExt) alarmSource).getParentPoint();
            if (point != null) {
                // The point id is the uuid of the point's Environet stat extension; a point
                // without one gets no id but still gets its name.
                BValue statExt = point.get(Environet.STAT_EXT_KEY);
                if (statExt instanceof BStatExt) {
                    pointDto.setId(((BStatExt) statExt).getUuid());
                }
                pointDto.setName(point.getDisplayName(cx));
                device = EnvironetUtils.getDeviceForComponentManually(point);
            }
        } else if (alarmSource instanceof BEnvironetSnmpTraps) {
            // the traps component sits in a trap group of the device
            BComplex parent = ((BEnvironetSnmpTraps) alarmSource).getParent();
            device = parent == null ? null : parent.getParentComponent();
        } else if (alarmSource instanceof BComponent) {
            device = EnvironetUtils.getDeviceForComponentManually((BComponent) alarmSource);
        }

        BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
        // Without DeviceData for the device, the summary's point carries no device.
        if (deviceData != null) {
            DeviceDto deviceDto = new DeviceDto();
            deviceDto.setCollectionId(deviceData.getUuid());
            deviceDto.setName(deviceData.getDeviceName());
            pointDto.setDevice(deviceDto);
        }
        alarmSummaryDto.setPoint(pointDto);
        return alarmSummaryDto;
    }
}
