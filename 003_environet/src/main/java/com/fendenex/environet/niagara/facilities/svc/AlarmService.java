/*
 * Exposes the station's alarm database as AlarmDto objects and applies acknowledge, note and clear
 * actions to alarm records, either one at a time by categoryId or in batches chosen by a Query
 * filter. Single-record calls look the record up through AlarmUtils, throw
 * InvalidParameterException or EntityNotFoundException on bad input, and then act on that record.
 * Batch calls go through getAlarmsForQuery, which reads per-source cursors or the whole database,
 * builds DTOs plus a categoryId-to-record map, and then applies the query. Each matched record is
 * then updated or cleared in its own try block, so one failure is recorded in the BatchResultDto
 * instead of stopping the batch. convertToDto is the one place where a record's source, device
 * data, value, timing and text facets become DTO fields.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BFormat;

/**
 * The class has no fields, so every call works only from its arguments and the alarm database
 * reached through AlarmUtils.
 */
public class AlarmService {

    /**
     * Get an alarm by its unique categoryId. If none found, null is returned.
     *
     *
     * @param categoryId
     * @param cx
     * @return
     */
    public AlarmDto getAlarm(String categoryId, Context cx) throws IOException {
        AlarmDto alarmDto = null;
        // A failed lookup returns null here, while updateAlarm and deleteAlarm throw
        // EntityNotFoundException for the same case.
        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord != null) {
            alarmDto = convertToDto(alarmRecord, cx);
        }
        return alarmDto;
    }

    /**
     * Iterate the Alarm Database retrieving all alarms. The results are filtered and returned.
     *
     * @param query
     * @param cx
     * @return
     */
    public QueryResult<AlarmDto> getAlarms(Query query, Context cx) {

        List<AlarmDto> alarmDtoList = new ArrayList<>();

        // Every record is converted before the query runs, so the cost grows with the size of the
        // database however selective the query is; getAlarmsForQuery is the path that can narrow
        // the scan.
        Cursor alarmCursor = AlarmUtils.getAllAlarms();
        while (alarmCursor.next()) {
            Object alarmObj = alarmCursor.get();
            if (alarmObj instanceof BAlarmRecord) {
                BAlarmRecord alarmRecord = (BAlarmRecord) alarmObj;
                // Conversion works on the copy made by newCopy rather than on the object handed
                // out by the cursor.
                alarmRecord = (BAlarmRecord) alarmRecord.newCopy();
                alarmDtoList.add(convertToDto(alarmRecord, cx));
            }
        }

        // Filtering and all other query handling are left to Query.executeQuery over the full DTO
        // list.
        return Query.executeQuery(query, alarmDtoList);

    }

    /**
     * Update the alarm with the specified categoryId with the supplied alarm template.
     *
     * An active alarm can only be updated by acknowledging it.
     * <p/>
     * Additionally, a note may be added to an active alarm.  When acknowledging an alarm, the acknowledgedBy
     * parameter is required.  If acknowledgedBy is not set a RuntimeException is thrown.
     *
     * @param alarmTemplate template for updating the alarm.
     * @param categoryId
     * @param cx
     * @throws IOException
     */
    public AlarmDto updateAlarm(AlarmDto alarmTemplate, String categoryId, Context cx) throws IOException {

        // Both checks run before the lookup, so a missing argument is reported as a parameter
        // error and not as a not-found error.
        if (categoryId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        if (alarmTemplate == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_NULL_DEFINITION);
        }

        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord == null) {
            throw new EntityNotFoundException("An alarm with the categoryId '" + categoryId + "' was not found.");
        }

        // The DTO is built from the same record after the update, so the caller sees the
        // acknowledgement and any appended notes.
        updateAlarmRecord(alarmRecord, alarmTemplate, cx);
        return convertToDto(alarmRecord, cx);
    }

    /**
     * Iterate the Alarm Database retrieving all alarms matching the filter and updating them with the alarm template.
     *
     * @param alarmTemplate template for updating the alarm.
     * @param query filter for which alarms to update. If null or without a filter, an InvalidParameterException
     *              is thrown.
     * @param cx context
     * @return batch result
     */
    public BatchResultDto updateAlarms(Query query, AlarmDto alarmTemplate, Context cx) {

        BatchResultDto batchResult = new BatchResultDto();

        // A null query, or a query without a filter, is rejected, so a batch update cannot fall
        // through to every alarm in the database.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Filter the alarms, keeping the matching records keyed by categoryId
        Map<String, BAlarmRecord> alarmMap = new HashMap<>();
        // alarmMap receives every record read during the scan, including ones the query later
        // drops; only the categoryIds of alarms that pass the query are looked up in it.
        List<AlarmDto> filteredAlarms = getAlarmsForQuery(query, alarmMap, cx);
        // numberMatched counts every filtered alarm before any work is done, while numberProcessed
        // counts only those that finish without a RuntimeException. For example, 5 matches where
        // one template lacks acknowledgedBy give 5 matched, 4 processed and one error message.
        batchResult.setNumberMatched(filteredAlarms.size());

        /* Update each filtered alarm */
        for (AlarmDto filteredAlarm : filteredAlarms) {
            try {
                BAlarmRecord alarmRecord = alarmMap.get(filteredAlarm.getCategoryId());
                // The record comes from the map built in getAlarmsForQuery, that is, the copy made
                // by newCopy in addAlarmsFromCursor.
                updateAlarmRecord(alarmRecord, alarmTemplate, cx);

                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                EnvironetLogging.coreError(AlarmService.class, "Error updating alarm: " + filteredAlarm.getSource(), e);
                batchResult.addErrorMessage(filteredAlarm.getCategoryId(), filteredAlarm.getSource(), e.getMessage());
            }
        }

        return batchResult;
    }

    /**
     *  Delete the alarm with the specified categoryId from the system.
     *
     * Note, the alarm is deleted by clearing it.
     *
     * @param categoryId
     * @param cx
     * @throws IOException
     */
    public void deleteAlarm(String categoryId, Context cx) throws IOException {

        if (categoryId == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_MISSING_CATEGORY_ID);
        }

        BAlarmRecord alarmRecord = AlarmUtils.getAlarmRecord(categoryId);
        if (alarmRecord == null) {
            throw new EntityNotFoundException("An alarm with the categoryId '" + categoryId + "' was not found.");
        }

        // Deletion is done by clearing the record through deleteAlarmRecord.
        deleteAlarmRecord(alarmRecord, cx);
    }

    /**
     * Iterate the Alarm Database retrieving all alarms matching the filter and deleting them.
     *
     * @param query filter for which alarms to delete. If null or without a filter, an InvalidParameterException
     *              is thrown.
     * @param cx context
     * @return batch result
     */
    public BatchResultDto deleteAlarms(Query query, Context cx) {

        BatchResultDto batchResult = new BatchResultDto();

        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Filter the alarms, keeping the matching records keyed by categoryId
        Map<String, BAlarmRecord> alarmMap = new HashMap<>();
        // Matching is the same as in updateAlarms; only the action taken on each record differs.
        List<AlarmDto> filteredAlarms = getAlarmsForQuery(query, alarmMap, cx);
        batchResult.setNumberMatched(filteredAlarms.size());

        /* Delete each filtered alarm */
        for (AlarmDto filteredAlarm : filteredAlarms) {
            try {
                BAlarmRecord alarmRecord = alarmMap.get(filteredAlarm.getCategoryId());
                deleteAlarmRecord(alarmRecord, cx);

                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                // deleteAlarmRecord has already logged an IOException before rethrowing it, so
                // that kind of failure is logged twice, the second time with the source name.
                EnvironetLogging.coreError(AlarmService.class, "Error deleting alarm: " + filteredAlarm.getSource(), e);
                batchResult.addErrorMessage(filteredAlarm.getCategoryId(), filteredAlarm.getSource(), e.getMessage());
            }
        }

        return batchResult;
    }

    /**
     * Iterate the Alarm Database retrieving all alarms matching the given alarmSummaryCategoryId filter.
     * The results are filtered and returned.
     *
     * Also, if alarmMap is not null, it is to be populated with the results keyed by the Alarm category
     * id so they can be later retrieved.  This is used for Alarm update/delete queries.
     *
     * @param query
     * @param alarmMap
     * @param cx
     * @return
     */
    private List<AlarmDto> getAlarmsForQuery(Query query, Map<String, BAlarmRecord> alarmMap, Context cx) {

        List<AlarmDto> alarmDtoList = new ArrayList<>();

        /* To improve performance, we are pre-filtering for alarmSummaryCategoryId. */
        List<Query.QueryFilter> filters = null;
        if (query != null) {
            // Only filters on alarmSummaryCategoryId are requested here; every other criterion is
            // applied after the scan by filterList.
            filters = query.getFiltersForPrefiltering("alarmSummaryCategoryId");
        }

        // The per-source path is taken only when there is exactly one such filter and it is an IN
        // filter. Any other shape, such as an equality filter or two filters, falls back to
        // scanning every alarm.
        if (filters != null && filters.size() == 1 && filters.get(0) instanceof Query.QueryInFilter) {
            Query.QueryInFilter filter = (Query.QueryInFilter)filters.get(0);
            List<String> idList = (List<String>) filter.getList();

            // If the same id appears twice in the list, that source's alarms are added to the list
            // twice, while the map keeps one record per categoryId.
            for (String alarmSummaryCategoryId : idList) {

                // Decode the source from the alarmSummaryCatId.
                BOrdList source = AlarmSummaryService.decodeAlarmSummaryCategoryId(alarmSummaryCategoryId);

                // Use the source to get the cursor of the Alarms for the given source.
                Cursor cursor = AlarmUtils.getAlarmsForSource(source);

                // Each id is decoded by AlarmSummaryService to a source ord list, and only that
                // source's alarms are read instead of the whole database.
                addAlarmsFromCursor(cursor, alarmMap, alarmDtoList, cx);
            }
        } else {
            Cursor alarmCursor = AlarmUtils.getAllAlarms();
            addAlarmsFromCursor(alarmCursor, alarmMap, alarmDtoList, cx);
        }

        // now filter for everything else
        if (query != null) {
            // Filtering uses the EVO extension group; it may shrink the list but leaves alarmMap
            // as it was.
            alarmDtoList = query.filterList(alarmDtoList, QueryExtensionGroup.Group.EVO);
        }

        return alarmDtoList;
    }

    /**
     * Add Alarms from the given cursor.
     *
     * @param cursor The Cursor for a set of Alarms.
     * @param alarmMap The Map of BAlarmRecords keyed by categoryId. This will be updated for all Alarms, if it
     *                 is not null.
     * @param alarmDtoList The List of AlarmDtos to add newly created AlarmDto to.
     * @param cx Context to convert alarmRecords to alarmDtos.
     */
    private void addAlarmsFromCursor(Cursor cursor, Map<String, BAlarmRecord> alarmMap, List<AlarmDto> alarmDtoList,
                                     Context cx) {
        // A null cursor adds nothing and is not treated as an error.
        if (cursor != null) {
            while (cursor.next()) {
                Object alarmObj = cursor.get();

                // Entries that are not BAlarmRecord are skipped without notice.
                if (alarmObj instanceof BAlarmRecord) {
                    BAlarmRecord alarmRecord = (BAlarmRecord) alarmObj;
                    alarmRecord = (BAlarmRecord) alarmRecord.newCopy();

                    AlarmDto alarmDto = convertToDto(alarmRecord, cx);

                    alarmDtoList.add(alarmDto);
                    if (alarmMap != null) {
                        // Keys are the DTO's categoryId, which is the record UUID as text; a
                        // repeated key keeps the last record put.
                        alarmMap.put(alarmDto.getCategoryId(), alarmRecord);
                    }
                }
            }
        }
    }

    /**
     * Update the given alarm. It will ACK the alarm if the alarmTemplate indicates to ACK it and
     * it will add any new notes from the alarmTemplate to the Alarm Record.
     *
     * @param alarmRecord The alarm to update.
     * @param alarmTemplate The AlarmDto to represent and update of the alarm.
     * @param cx Context
     */
    private void updateAlarmRecord(BAlarmRecord alarmRecord, AlarmDto alarmTemplate, Context cx) {

        // Acknowledgement happens only when the template asks for it and the record is still
        // unacknowledged. Acknowledging again is a no-op, and a template with acknowledged set to
        // false never unacknowledges a record.
        if (alarmTemplate.isAcknowledged() && !alarmRecord.isAcknowledged()) {
            // ACK the alarm
            if (alarmTemplate.getAcknowledgedBy() == null) {
                // Thrown before any note is handled, so a template missing acknowledgedBy changes
                // nothing on the record.
                throw new RuntimeException("Acknowledged by was not set.");
            }

            AlarmUtils.ackAlarm(alarmRecord, alarmTemplate.getAcknowledgedBy());
        }

        if (alarmTemplate.getNotes() != null) {
            List<AlarmDto.Note> notesToAdd = new ArrayList<>();

            for (AlarmDto.Note note : alarmTemplate.getNotes()) {
                // A note counts as new only if it has no createdTime and its text is not blank, so
                // notes echoed back from an earlier read, which carry a createdTime, are not
                // stored twice. For example, notes {time set, "a"}, {no time, "b"} and {no time, "
                // "} add only "b". The template's own note objects are stamped with the current
                // time.
                if (note.getCreatedTime() == null && note.getNote() != null && !note.getNote().trim().isEmpty()) {
                    note.setCreatedTime(new Date());
                    notesToAdd.add(note);
                }
            }

            // Existing notes are read and rewritten only when there is at least one new note.
            if (!notesToAdd.isEmpty()) {

                // Read existing notes on the given Alarm Record.
                List<AlarmDto.Note> notes = AlarmUtils.getNotes(alarmRecord, cx);
                if (notes == null) {
                    notes = new ArrayList<>();
                }
                // New notes go after the record's existing ones, and the whole list is written
                // back through setNotes.
                notes.addAll(notesToAdd);

                try {
                    AlarmUtils.setNotes(alarmRecord, notes);
                } catch (IOException e) {
                    // Wrapped as a RuntimeException so that the batch loops record it as a
                    // per-alarm error.
                    throw new RuntimeException("Error saving Alarm Record: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Delete the alarm from the system.
     *
     * @param alarmRecord the alarm to delete.
     * @param cx Context
     */
    private void deleteAlarmRecord(BAlarmRecord alarmRecord, Context cx) {

        try {
            // The record is cleared through AlarmUtils rather than removed from the database here.
            AlarmUtils.clearAlarm(alarmRecord, cx);
        } catch (IOException e) {
            EnvironetLogging.coreError(AlarmService.class, "Error clearing alarm record.", e);
            // Rethrown unchecked, so even the single-delete path reports this as a
            // RuntimeException and not as the IOException its signature declares.
            throw new RuntimeException("Error clearing alarm record: " + e.getMessage());
        }
    }

    /**
     * Convert the BAlarmRecord to a AlarmDto.
     * @param cx cx used for converting BFacets and UUIDs to strings.
     * @return an AlarmDto populated with BAlarmRecord's data.
     */
    public AlarmDto convertToDto(BAlarmRecord alarmRecord, Context cx) {

        AlarmDto alarmDto = null;
        // A null record yields a null DTO.
        if (alarmRecord != null) {
            alarmDto = new AlarmDto();

            // categoryId is the record UUID formatted with cx; getAlarmRecord, update and delete
            // all find records by this string.
            alarmDto.setCategoryId(alarmRecord.getUuid().toString(cx));
            alarmDto.setAlarmSummaryCategoryId(AlarmSummaryService.encodeAlarmSummaryCategoryId(alarmRecord));
            alarmDto.setSource(AlarmUtils.getAlarmSourceName(alarmRecord, cx));
            alarmDto.setSourceState(alarmRecord.getSourceState().toString(cx));
            alarmDto.setAlertState(AlarmUtils.getAlertState(alarmRecord).name());
            alarmDto.setAlarmType(AlarmUtils.getAlarmType(alarmRecord));

            BIAlarmSource alarmSource = AlarmUtils.getAlarmSource(alarmRecord);

            alarmDto.setAlarmTime(new Date(alarmRecord.getTimestamp().getMillis()));

            BComponent sourceComp = null;
            BControlPoint point = null;

            // The source type decides where the device comes from. For a point alarm extension,
            // the device is found from its parent point and the point fields are filled. A device
            // source is used as is. For SNMP traps, the device is the parent component of the trap
            // component's parent. Any other source leaves sourceComp null.
            if (alarmSource instanceof BAlarmSourceExt) {
                point = ((BAlarmSourceExt)alarmSource).getParentPoint();
                if (point != null) {
                    sourceComp = EnvironetUtils.getDeviceForComponentManually(point);

                    // pointId is the UUID of the child named StatExt and stays unset when the
                    // point has no such child.
                    BStatExt statExt = (BStatExt)point.get("StatExt");
                    if (statExt != null) {
                        alarmDto.setPointId(statExt.getUuid());
                    }
                    alarmDto.setPoint(point.getDisplayName(cx));
                }
            } else if (alarmSource instanceof BDevice) {
                sourceComp = (BDevice)alarmSource;
                // This name, and the one set from the trap device below, is replaced when device
                // data is found for the component.
                alarmDto.setDevice(sourceComp.getDisplayName(cx));
            } else if (alarmSource instanceof BEnvironetSnmpTraps) {
                BEnvironetSnmpTraps traps = (BEnvironetSnmpTraps)alarmSource;

                /* trap group component; the device is its parent */
                BComplex parent = traps.getParent();
                sourceComp = parent.getParentComponent();
                alarmDto.setDevice(sourceComp.getDisplayName(cx));
            }

            // Device data, when present, supplies the collection id, location and tenant and
            // hierarchy names, and its device name takes precedence over the component's display
            // name.
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(sourceComp);
            if (deviceData != null) {
                alarmDto.setCollectionId(deviceData.getUuid());
                alarmDto.setLocation(deviceData.getLocation());
                alarmDto.setDevice(deviceData.getDeviceName());
                alarmDto.setCircuit(deviceData.getCircuitName());
                alarmDto.setRack(deviceData.getRackName());
                alarmDto.setTenant(deviceData.getTenantName());
                alarmDto.setTenantId(deviceData.getTenantId());
                alarmDto.setGroupPath(deviceData.getGroupPath());
            }

            BObject alarmValue = alarmRecord.getAlarmValue();
            if (alarmValue != null) {

                // Numeric point values are shown in the point's display units
                if (point != null && (alarmValue instanceof BDouble)) {
                    double value = PointUtils.convertValueToDisplayUnits(PointUtils.getUnits(point), ((BDouble)alarmValue).getDouble());
                    alarmValue = BDouble.make(value);
                }

                alarmDto.setValue(alarmValue.toString(cx));
            }

            BObject fromState = alarmRecord.getAlarmFacet("fromState");
            if (fromState != null) {
                alarmDto.setFromState(fromState.toString(cx));
            }

            BObject toState = alarmRecord.getAlarmFacet("toState");
            if (toState != null) {
                alarmDto.setToState(toState.toString(cx));
            }

            long duration;
            // A normal time of zero or less means the alarm has not returned to normal. For
            // example, a timestamp of 1,000 ms and a normal time of 61,000 ms give a duration of
            // 60,000 ms. With no normal time, the duration runs from the timestamp to now, so it
            // grows each time the alarm is read.
            long normalTime = alarmRecord.getNormalTime().getMillis();
            if (normalTime > 0) {
                duration = normalTime - alarmRecord.getTimestamp().getMillis();
            } else {
                duration = (new Date()).getTime() - alarmRecord.getTimestamp().getMillis();
            }
            alarmDto.setDuration(duration);

            alarmDto.setAcknowledgementRequired(alarmRecord.getAckRequired());

            boolean ackd = alarmRecord.isAcknowledged();
            alarmDto.setAcknowledged(ackd);
            // acknowledgedBy is taken from the record's user field and is set only for
            // acknowledged records.
            if (ackd) {
                alarmDto.setAcknowledgedBy(alarmRecord.getUser());
            }

            long ackTime = alarmRecord.getAckTime().getMillis();
            // An ack time of zero or less leaves acknowledgedTime null.
            if (ackTime > 0) {
                alarmDto.setAcknowledgedTime(new Date(ackTime));
            }

            // normalTime is reported only for alert states other than the two info states; info
            // alerts keep it null even when the record has a normal time.
            if (normalTime > 0 &&
               (!AlarmUtils.AlertState.INFO_ACKED.name().equals(alarmDto.getAlertState()) &&
                !AlarmUtils.AlertState.INFO_UNACKED.name().equals(alarmDto.getAlertState()))) {

                    alarmDto.setNormalTime(new Date(normalTime));
            }

            long lastUpdate = alarmRecord.getLastUpdate().getMillis();
            if (lastUpdate > 0) {
                alarmDto.setLastUpdateTime(new Date(lastUpdate));
            }

            // A new AlarmClassService is created for each conversion to resolve the record's alarm
            // class name.
            alarmDto.setAlarmClass(new AlarmClassService().getAlarmClass(alarmRecord.getAlarmClass(), cx));

            // Let's calculate out the descriptions
            // Message Text
            BObject msgTxtFacet = alarmRecord.getAlarmFacet("msgText");
            if (msgTxtFacet != null) {
                String msgTmplt = msgTxtFacet.toString(cx);
                // The msgText facet is used as a BFormat template and evaluated against the
                // record, so its placeholders are filled from the record's own values.
                alarmDto.setMessage(BFormat.make(msgTmplt).format(alarmRecord, cx));
            }
            // Instructions
            BObject instructionsFacet = alarmRecord.getAlarmFacet("instructions");
            if (instructionsFacet != null) {
                String instructions = instructionsFacet.toString(cx);
                alarmDto.setInstructions(instructions);
            }
            // Details
            BObject detailsFacet = alarmRecord.getAlarmFacet("details");
            if (detailsFacet != null) {
                // Details are converted with toString() without cx, unlike the other facets.
                String details = detailsFacet.toString();
                alarmDto.setDetails(details);
            }

            // notes
            alarmDto.setNotes(AlarmUtils.getNotes(alarmRecord, cx));

            // limits
            BObject limit = alarmRecord.getAlarmFacet("lowLimit");
            // The limit facets exist only on some alarms and are passed on as formatted strings.
            // When they are absent, lowLimit and highLimit stay unset.
            if (limit != null) {
                alarmDto.setLowLimit(limit.toString(cx));
            }
            limit = alarmRecord.getAlarmFacet("highLimit");
            if (limit != null) {
                alarmDto.setHighLimit(limit.toString(cx));
            }

        }
        return alarmDto;
    }

   
} // AlarmService
