/*
 * Exposes the station's histories to the web application as summaries and records. Callers can
 * edit or delete records, delete whole histories, and set up a point's history extension. A record
 * is identified by its history's id, a slash and its time in milliseconds; getHistoryId and
 * getRecordTime split such an id apart, and every single-record lookup goes through them. List and
 * batch calls first turn the selected histories' records into DTOs, narrowed by the query's
 * prefilter values, then let the query filter them and act on each match. They count successes and
 * collect per-item errors instead of stopping. Values are converted between stored form and the
 * point's display form both when shown and when edited.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistory;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * The station's histories, kept by its history service and written by the history extensions of
 * its points: one summary per history (HistorySummaryDto, whose categoryId is the history's id,
 * "/station/history name") and the history's records (HistoryDto, whose categoryId is the
 * history's id, "/" and the record's time in milliseconds). Records can be edited and deleted;
 * deleting a summary deletes its history. Numbers are shown in the point's display units.
 */
public class HistoryService {

    /**
     * Field of a record that holds the id of its history.
     */
    public static final String HISTORY_SUMMARY_CATEGORY_ID = "historySummaryCategoryId";

    /**
     * Record field a query can prefilter on, so that only the histories of the named records are
     * read.
     */
    private static final String CATEGORY_ID = "categoryId";

    /**
     * Enum values can be given by tag; tags are looked for among the first ordinals.
     */
    private static final int MAX_ENUM_ORDINAL = 256;

    /**
     * @return the record, or null when there is none with the category id
     */
    public HistoryDto getHistory(String categoryId) {
        // An id like "/station/hist/5000" gives the history "/station/hist" and the record at 5000
        // ms. An id without both parts gives null.
        BHistory history = getHistoryOfRecord(categoryId);
        BHistoryRecord record = history == null ? null : history.getRecord(getRecordTime(categoryId));
        return record == null ? null : convertToDto(history, record);
    }

    public QueryResult<HistoryDto> getHistories(Query query) {
        // Records are prefiltered by history or record id before the query runs, so a query naming
        // one history does not convert every record in the station.
        return Query.executeQuery(query, getHistoryDtos(query));
    }

    /**
     * Changes the value of a record to the template's value, given as shown.
     *
     * @return the record, or null when there is none with the category id
     */
    public HistoryDto updateHistory(String categoryId, HistoryDto template) {
        if (categoryId == null || categoryId.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_CATEGORY_ID);
        }
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_NULL_DEFINITION);
        }
        BHistory history = getHistoryOfRecord(categoryId);
        // A record that does not exist gives null rather than an exception.
        BHistoryRecord record = history == null ? null : history.getRecord(getRecordTime(categoryId));
        if (record == null) {
            return null;
        }
        // The DTO is built from the new record, so the caller sees the value as it was stored,
        // shown again in display form.
        return convertToDto(history, updateRecord(history, record, template));
    }

    /**
     * Changes the value of every record the query's filter selects to the template's value.
     */
    public BatchResultDto updateHistories(Query query, HistoryDto template) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_NULL_DEFINITION);
        }
        BatchResultDto batchResult = new BatchResultDto();
        // All records of the prefiltered histories are converted and then narrowed by the filter;
        // what remains is counted as matched.
        List<HistoryDto> matches = query.filterList(getHistoryDtos(query));
        batchResult.setNumberMatched(matches.size());
        for (HistoryDto match : matches) {
            // Each record is handled in its own try, so a failure is logged and reported with the
            // record's and history's ids while the rest still go through.
            try {
                BHistory history = getHistoryOfRecord(match.getCategoryId());
                BHistoryRecord record = history == null ? null : history.getRecord(getRecordTime(match.getCategoryId()));
                if (record == null) {
                    // The record can have been deleted between listing and update.
                    throw new EntityNotFoundException("The record '" + match.getCategoryId() + "' is gone.");
                }
                updateRecord(history, record, template);
                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } catch (RuntimeException e) {
                EnvironetLogging.coreError(HistoryService.class, "Error updating history record " + match.getCategoryId(), e);
                batchResult.addErrorMessage(match.getCategoryId(), match.getHistorySummaryCategoryId(), e.getMessage());
            }
        }
        return batchResult;
    }

    /**
     * Deletes every record the query's filter selects.
     */
    public BatchResultDto deleteHistories(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResult = new BatchResultDto();
        List<HistoryDto> matches = query.filterList(getHistoryDtos(query));
        batchResult.setNumberMatched(matches.size());
        for (HistoryDto match : matches) {
            BHistory history = getHistoryOfRecord(match.getCategoryId());
            // Match ids come from convertToDto, so their last part is always a number of
            // milliseconds.
            long time = getRecordTime(match.getCategoryId()).getMillis();
            // Every record with exactly that time is removed, and the match counts as processed
            // when at least one was.
            if (history != null && history.removeRecords(record -> record.getTimestamp().getMillis() == time) > 0) {
                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } else {
                batchResult.addErrorMessage(match.getCategoryId(), match.getHistorySummaryCategoryId(), "The record is gone.");
            }
        }
        return batchResult;
    }

    /**
     * @return the summary, or null when the station has no history with the id
     */
    public HistorySummaryDto getHistorySummary(String categoryId) {
        // A summary's category id is the history id itself, with no time part.
        BHistory history = getHistoryService().getHistory(categoryId);
        return history == null ? null : convertToSummaryDto(history);
    }

    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query) {
        return Query.executeQuery(query, getAllHistorySummaries());
    }

    private List<HistorySummaryDto> getAllHistorySummaries() {
        List<HistorySummaryDto> summaries = new ArrayList<>();
        for (BHistory history : getHistoryService().getHistories()) {
            summaries.add(convertToSummaryDto(history));
        }
        return summaries;
    }

    /**
     * Deletes the history and all its records. A point that still records to it starts it anew.
     */
    public void deleteHistorySummary(String categoryId) {
        if (categoryId == null) {
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_SUMMARY_CATEGORY_ID);
        }
        // The history service reports false when it has no history with the id.
        if (!getHistoryService().deleteHistory(categoryId)) {
            throw new EntityNotFoundException("A history summary with the category ID '" + categoryId + "' was not found.");
        }
    }

    public BatchResultDto deleteHistorySummaries(Query query) {
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResult = new BatchResultDto();
        List<HistorySummaryDto> matches = query.filterList(getAllHistorySummaries());
        batchResult.setNumberMatched(matches.size());
        for (HistorySummaryDto match : matches) {
            // As for a single summary, false means no history had the id; that case is reported
            // under the history's name.
            if (getHistoryService().deleteHistory(match.getCategoryId())) {
                batchResult.setNumberProcessed(batchResult.getNumberProcessed() + 1);
            } else {
                batchResult.addErrorMessage(match.getCategoryId(), match.getHistoryName(), "The history is gone.");
            }
        }
        return batchResult;
    }

    /**
     * The path of a request gives an id without its leading "/" ("/histories/station/name" gives
     * "station/name").
     *
     * @return the id with its leading "/", or null for null
     */
    public static String toCategoryId(String id) {
        // An id that already starts with "/" is returned as is, so applying this twice gives the
        // same id.
        return id == null || id.startsWith("/") ? id : "/" + id;
    }

    /**
     * Gets the history the point records to.
     *
     * @param pointId the id of the point in the web application (its StatExt uuid)
     * @return the history, or null when the point has none
     */
    public static BHistory getPointHistory(String pointId) {
        if (pointId == null) {
            return null;
        }
        // Every history is scanned, and the first whose source has this StatExt uuid is returned.
        for (BHistory history : getHistoryService().getHistories()) {
            if (pointId.equals(getPointId(history.getSource()))) {
                return history;
            }
        }
        return null;
    }

    /**
     * Sets up the history extension of a point (its "HistoryExt" slot) from the point's history
     * settings in the web application. The history is named after the point's device and the
     * point, so points of the same name on different devices keep apart.
     *
     * @param point  the point
     * @param config the settings; null or not enabled disables the point's history
     */
    public static void updatePointHistory(BControlPoint point, PointDto.HistoryConfig config) {
        BValue value = point.get(Environet.HISTORY_EXT_KEY);
        BHistoryExt historyExt;
        // An existing extension is always updated, even to disable it. A missing one is created
        // only when the settings enable history, so disabling a point without one adds nothing.
        if (value instanceof BHistoryExt) {
            historyExt = (BHistoryExt) value;
        } else if (config == null || !Boolean.TRUE.equals(config.getEnabled())) {
            return;
        } else {
            historyExt = new BHistoryExt();
            // Only a new extension is named; an existing one keeps the history name it already
            // has.
            historyExt.setHistoryName(getHistoryName(point));
        }
        // Only settings present in config overwrite the extension, so absent ones keep their
        // earlier values. A change tolerance that is not a number throws NumberFormatException.
        if (config != null) {
            if (config.getChangeTolerance() != null) {
                historyExt.setChangeTolerance(Double.parseDouble(config.getChangeTolerance()));
            }
            if (config.getForceInterval() != null) {
                historyExt.setInterval(BRelTime.make(config.getForceInterval()));
            }
            if (config.getRecordCapacity() != null) {
                historyExt.setCapacity(config.getRecordCapacity());
            }
            if (config.getUnlimitedRecordCapacity() != null) {
                historyExt.setUnlimitedCapacity(config.getUnlimitedRecordCapacity());
            }
        }
        // Null settings, or enabled not being true, leave the extension in place but disabled.
        historyExt.setEnabled(config != null && Boolean.TRUE.equals(config.getEnabled()));
        // A new extension has no parent yet and is added under HistoryExt; an existing one is
        // already in place.
        if (historyExt.getParent() == null) {
            point.add(Environet.HISTORY_EXT_KEY, historyExt);
        }
    }

    private static String getHistoryName(BControlPoint point) {
        BDeviceData deviceData = getDeviceData(point);
        String deviceName = deviceData == null ? "" : deviceData.getDeviceName();
        // Device "Boiler 1" and point "Temp" give "Boiler 1_Temp". Every character other than a
        // letter, digit, '_', '.' or '-' then becomes '_', giving "Boiler_1_Temp". Without a
        // device name, only the point name is used.
        String name = deviceName == null || deviceName.trim().isEmpty() ? point.getName() : deviceName + "_" + point.getName();
        return name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    private static BHistoryService getHistoryService() {
        return (BHistoryService) Sys.getService(BHistoryService.TYPE);
    }

    /**
     * The records of the histories the query names by historySummaryCategoryId or categoryId, or of
     * every history when it names none.
     */
    private List<HistoryDto> getHistoryDtos(Query query) {
        List<BHistory> histories = new ArrayList<>();
        // Each list is null when the query puts no limit on that field.
        List<String> historyIds = query == null ? null : query.getAllowedPrefilterValues(HISTORY_SUMMARY_CATEGORY_ID, String.class);
        List<String> recordIds = query == null ? null : query.getAllowedPrefilterValues(CATEGORY_ID, String.class);
        // When only record ids are given, their histories are read, and narrowing to the records
        // themselves is left to the query.
        if (historyIds == null && recordIds != null) {
            historyIds = new ArrayList<>();
            for (String recordId : recordIds) {
                historyIds.add(getHistoryId(recordId));
            }
        }
        if (historyIds == null) {
            for (BHistory history : getHistoryService().getHistories()) {
                histories.add(history);
            }
        } else {
            for (String historyId : historyIds) {
                BHistory history = getHistoryService().getHistory(historyId);
                // Several record ids can share a history, and each history is read only once.
                if (history != null && !histories.contains(history)) {
                    histories.add(history);
                }
            }
        }

        List<HistoryDto> historyDtos = new ArrayList<>();
        for (BHistory history : histories) {
            // Every record of each chosen history becomes a DTO, so the list grows with the size
            // of the histories.
            for (BHistoryRecord record : history.getRecords()) {
                historyDtos.add(convertToDto(history, record));
            }
        }
        return historyDtos;
    }

    private static String getHistoryId(String recordId) {
        // The history part ends at the last slash. A slash at position 0, or no slash at all,
        // means there is no history part, so "/5000" gives null.
        int slash = recordId == null ? -1 : recordId.lastIndexOf('/');
        return slash <= 0 ? null : recordId.substring(0, slash);
    }

    private BHistory getHistoryOfRecord(String recordId) {
        String historyId = getHistoryId(recordId);
        return historyId == null || getRecordTime(recordId) == null ? null : getHistoryService().getHistory(historyId);
    }

    /**
     * @return the time part of a record id, or null when it has none
     */
    private static BAbsTime getRecordTime(String recordId) {
        try {
            // Whatever follows the last slash must be a whole number of milliseconds, so
            // "/station/hist/abc" gives null. Without a slash, the whole id is parsed.
            return BAbsTime.make(Long.parseLong(recordId.substring(recordId.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private HistoryDto convertToDto(BHistory history, BHistoryRecord record) {
        HistoryDto historyDto = new HistoryDto();
        // This id format is what getHistoryId and getRecordTime take apart again.
        historyDto.setCategoryId(history.getId() + "/" + record.getTimestamp().getMillis());
        historyDto.setHistorySummaryCategoryId(history.getId());
        historyDto.setTimestamp(new Date(record.getTimestamp().getMillis()));
        // The value is shown like the point's own value while the point is in the station.
        historyDto.setValue(getDisplayValue(history, record.getValue()));
        historyDto.setStatus(record.getStatus().toString());
        return historyDto;
    }

    private HistorySummaryDto convertToSummaryDto(BHistory history) {
        HistorySummaryDto summaryDto = new HistorySummaryDto();
        summaryDto.setCategoryId(history.getId());
        summaryDto.setHistoryName(history.getHistoryName());
        summaryDto.setRecordCapacity(history.getCapacity());
        summaryDto.setUnlimitedRecordCapacity(history.isUnlimitedCapacity());
        summaryDto.setCurrentRecords(history.getRecordCount());
        BHistoryRecord first = history.getFirstRecord();
        BHistoryRecord last = history.getLastRecord();
        // A first record means at least one exists, so last is set too. The point type is taken
        // from the newest record's value.
        if (first != null) {
            summaryDto.setOldestRecordTime(new Date(first.getTimestamp().getMillis()));
            summaryDto.setNewestRecordTime(new Date(last.getTimestamp().getMillis()));
            summaryDto.setPointType(getPointType(last.getValue()));
        }

        BComponent source = history.getSource();
        String pointId = getPointId(source);
        // The point is given only when the source has a StatExt with a uuid, and it is named after
        // the source's slot name.
        if (pointId != null) {
            PointDto pointDto = new PointDto();
            pointDto.setId(pointId);
            pointDto.setName(source.getName());
            summaryDto.setPoint(pointDto);
        }
        BDeviceData deviceData = getDeviceData(source);
        // A blank device data uuid is not given as a collection id.
        if (deviceData != null && !deviceData.getUuid().isEmpty()) {
            summaryDto.setCollectionId(deviceData.getUuid());
        }
        if (source != null) {
            // Units are given in display form, matching the converted values of the records.
            String units = PointUtils.getUnits(source);
            summaryDto.setUnits(units == null ? null : PointUtils.getDisplayUnits(units));
        }

        // a history whose point is gone from the station, or no longer records to it, is disabled
        BHistoryExt historyExt = getHistoryExt(source, history);
        if (historyExt == null || !historyExt.isRunning()) {
            summaryDto.setState(ComponentStatus.DISABLED.name());
        } else {
            BStatus status = historyExt.getStatus();
            // For a running extension, ok maps to NORMAL, disabled to DISABLED and any other
            // status to FAULT, which comes with the extension's fault cause.
            summaryDto.setState((status.equals(BStatus.ok) ? ComponentStatus.NORMAL
                    : status.equals(BStatus.disabled) ? ComponentStatus.DISABLED : ComponentStatus.FAULT).name());
            summaryDto.setFaultCause(historyExt.getFaultCause());
        }
        return summaryDto;
    }

    /**
     * @return the extension of the source that writes the history, or null when none does
     */
    static BHistoryExt getHistoryExt(BComponent source, BHistory history) {
        if (source != null) {
            for (BHistoryExt historyExt : source.getChildren(BHistoryExt.class)) {
                // The source's history extensions are matched by the history id they write to,
                // which tells apart a point that has several of them.
                if (historyExt.getHistoryId().equals(history.getId())) {
                    return historyExt;
                }
            }
        }
        return null;
    }

    /**
     * @return the web application's id of the point (its StatExt uuid), or null when it has none
     */
    public static String getPointId(BComponent source) {
        BValue statExt = source == null ? null : source.get(Environet.STAT_EXT_KEY);
        // A uuid of only blanks counts as none, so the history is not tied to a point.
        if (statExt instanceof BStatExt && !((BStatExt) statExt).getUuid().trim().isEmpty()) {
            return ((BStatExt) statExt).getUuid();
        }
        return null;
    }

    /**
     * @return the device data of the nearest component above the source that has one
     */
    private static BDeviceData getDeviceData(BComplex source) {
        // The source itself is checked first, then each parent upward; the first device data found
        // is used, and a null source gives null.
        for (BComplex current = source; current != null; current = current.getParent()) {
            if (current instanceof BComponent) {
                BDeviceData deviceData = DeviceDataUtils.getDeviceData((BComponent) current);
                if (deviceData != null) {
                    return deviceData;
                }
            }
        }
        return null;
    }

    private static String getPointType(BStatusValue value) {
        if (value instanceof BStatusNumeric) {
            return PointType.NUMERIC.name();
        }
        if (value instanceof BStatusBoolean) {
            return PointType.BOOLEAN.name();
        }
        if (value instanceof BStatusEnum) {
            return PointType.ENUM.name();
        }
        // Any other value, null included, is reported as STRING.
        return PointType.STRING.name();
    }

    /**
     * A recorded value as shown: like the point's own value when the point is still in the
     * station, else as recorded.
     */
    public static String getDisplayValue(BHistory history, BStatusValue value) {
        // When the source is no longer a control point, an enum shows its tag and anything else
        // shows the text of its value.
        if (history.getSource() instanceof BControlPoint) {
            return PointUtils.getDisplayValue((BControlPoint) history.getSource(), value);
        }
        if (value instanceof BStatusEnum) {
            return ((BStatusEnum) value).getEnum().getTag();
        }
        return String.valueOf(value.getValueValue());
    }

    /**
     * Writes the record again with the template's value, read the way values are shown; the
     * record keeps its time and status, and a template without a value leaves it as it is.
     */
    private BHistoryRecord updateRecord(BHistory history, BHistoryRecord record, HistoryDto template) {
        // A template without a value writes nothing and returns the record as it is.
        if (template.getValue() == null) {
            return record;
        }
        BStatusValue value = record.getValue();
        String text = template.getValue().trim();
        BStatusValue newValue;
        try {
            if (value instanceof BStatusNumeric) {
                // The number is taken in display units and converted to stored units, using the
                // source's units while the source is in the station.
                double number = Double.parseDouble(text);
                String units = history.getSource() == null ? null : PointUtils.getUnits(history.getSource());
                newValue = new BStatusNumeric(PointUtils.convertValueFromDisplayUnits(units, number), value.getStatus());
            } else if (value instanceof BStatusBoolean) {
                // A boolean must read true or false, ignoring case, so text such as "1" or "yes"
                // is rejected.
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException(text);
                }
                newValue = new BStatusBoolean(Boolean.parseBoolean(text), value.getStatus());
            } else if (value instanceof BStatusEnum) {
                BDynamicEnum recorded = ((BStatusEnum) value).getValue();
                // An enum is given by tag and keeps the recorded value's range.
                newValue = new BStatusEnum(BDynamicEnum.make(getOrdinal(recorded, text), recorded.getRange()), value.getStatus());
            } else {
                // Text is stored as given, blanks included, unlike the trimmed forms above.
                newValue = new BStatusString(template.getValue(), value.getStatus());
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidParameterException(MessageKeys.HISTORY_INVALID_VALUE, template.getValue());
        }
        // The new record keeps the old one's timestamp, and each new value above keeps the old
        // status.
        BHistoryRecord newRecord = new BHistoryRecord(record.getTimestamp(), newValue);
        history.update(newRecord);
        return newRecord;
    }

    private static int getOrdinal(BDynamicEnum recorded, String text) {
        Map<String, Integer> ordinals = new HashMap<>();
        // Ordinals are entered from high to low, so a tag shared by several ordinals maps to the
        // lowest one. Tags are matched ignoring case, so "ON" finds "on".
        for (int ordinal = MAX_ENUM_ORDINAL - 1; ordinal >= 0; ordinal--) {
            ordinals.put(recorded.getRange().getTag(ordinal).toLowerCase(), ordinal);
        }
        Integer ordinal = ordinals.get(text.toLowerCase());
        // A tag not found among the first 256 ordinals becomes an invalid value.
        if (ordinal == null) {
            throw new IllegalArgumentException(text);
        }
        return ordinal;
    }
}
