/*
 * Turns each point data query into a list of timed display values, in the order the queries
 * arrive. getValues chooses between the point's live value and its history. History records then
 * go to rollUp, which either returns them one by one or groups the valid numeric ones into
 * intervals and applies the query's function to each. An unknown point or history gives an empty
 * list rather than an error. Time stamps are ISO 8601 text built from epoch milliseconds.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultDto;
import com.fendenex.environet.niagara.facilities.svc.HistoryService;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.baja.control.BControlPoint;
import javax.baja.history.BHistory;
import javax.baja.history.BHistoryRecord;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;

/**
 * Answers point data queries: a point's current value for the NOW timeframe, else the records of
 * its history in the query's timeframe (from userTimeFrameStart to userTimeFrameEnd, or to now when
 * no end is given), rolled up. Values are shown like the point's own: numbers in its display units,
 * rounded to its precision. Roll-up functions combine the valid numeric records of each interval.
 */
public class PointDataService {

    public List<PointDataQueryResultDto> getPointData(List<PointDataQueryDto> pointDataQueryDtos) {
        List<PointDataQueryResultDto> results = new ArrayList<>();
        for (PointDataQueryDto pointDataQueryDto : pointDataQueryDtos) {
            PointDataQueryResultDto result = new PointDataQueryResultDto();
            // The query id is copied so the client can match each result to its query.
            result.setQueryId(pointDataQueryDto.getQueryId());
            result.setValues(getValues(pointDataQueryDto));
            results.add(result);
        }
        return results;
    }

    private List<DataSetDto.Entry.Value> getValues(PointDataQueryDto pointDataQueryDto) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        // A query without a timeframe is treated as NOW.
        if (pointDataQueryDto.getTimeframe() == null || pointDataQueryDto.getTimeframe() == DataSetQuery.TimeFrame.NOW) {
            BControlPoint point = EnvironetUtils.findPointByUuid(pointDataQueryDto.getPointId());
            if (point != null) {
                // The value is stamped with the time of the request, not the time the point last
                // changed.
                values.add(new DataSetDto.Entry.Value(PointUtils.getDisplayValue(point),
                        DateTimeUtils.getIso8601TimeStamp(System.currentTimeMillis())));
            }
            return values;
        }

        BHistory history = HistoryService.getPointHistory(pointDataQueryDto.getPointId());
        if (history == null) {
            return values;
        }
        long start = pointDataQueryDto.getUserTimeFrameStart();
        // An end of 0 or less means open-ended, so records up to now are read.
        long end = pointDataQueryDto.getUserTimeFrameEnd() > 0 ? pointDataQueryDto.getUserTimeFrameEnd() : System.currentTimeMillis();
        List<BHistoryRecord> records = history.getRecords(BAbsTime.make(start), BAbsTime.make(end));
        // The history's source is used for units and formatting only when it is a control point;
        // otherwise rolled-up numbers are printed plainly.
        BControlPoint point = history.getSource() instanceof BControlPoint ? (BControlPoint) history.getSource() : null;
        return rollUp(history, point, records, pointDataQueryDto.getRollUp(), pointDataQueryDto.getRollUpFunction(), start);
    }

    private List<DataSetDto.Entry.Value> rollUp(BHistory history, BControlPoint point, List<BHistoryRecord> records,
                                                DataSetQuery.RollUp rollUp, DataSetQuery.RollUpFunction function, long start) {
        List<DataSetDto.Entry.Value> values = new ArrayList<>();
        // A missing or NONE roll-up or function returns every record, of any type and status, as
        // its history's display value.
        if (rollUp == null || rollUp == DataSetQuery.RollUp.NONE || function == null || function == DataSetQuery.RollUpFunction.NONE) {
            for (BHistoryRecord record : records) {
                values.add(new DataSetDto.Entry.Value(HistoryService.getDisplayValue(history, record.getValue()),
                        DateTimeUtils.getIso8601TimeStamp(record.getTimestamp().getMillis())));
            }
            return values;
        }

        // The valid numbers of each interval, in time order, by the interval's start
        long timeFrameStart = start > 0 || records.isEmpty() ? start : records.get(0).getTimestamp().getMillis();
        Map<Long, List<Double>> intervals = new LinkedHashMap<>();
        // The point's units drive the conversion of each number, and units is null when there is
        // no point.
        String units = point == null ? null : PointUtils.getUnits(point);
        for (BHistoryRecord record : records) {
            BStatusValue value = record.getValue();
            // Non-numeric values and records whose status is not valid are left out, so an
            // interval holding only such records produces no value at all.
            if (value instanceof BStatusNumeric && value.getStatus().isValid()) {
                long intervalStart = rollUp.getIntervalStart(record.getTimestamp().getMillis(), timeFrameStart, TimeZone.getDefault());
                // LinkedHashMap keeps the intervals in the order their first record appears among
                // the records.
                intervals.computeIfAbsent(intervalStart, key -> new ArrayList<>())
                        .add(PointUtils.convertValueToDisplayUnits(units, ((BStatusNumeric) value).getNumeric()));
            }
        }
        for (Map.Entry<Long, List<Double>> interval : intervals.entrySet()) {
            // The function sees only the display-unit numbers of one interval, and that list is
            // never empty, because an interval exists only once a number has been added to it.
            double result = function.apply(interval.getValue());
            // With a point, the result is formatted to the point's precision; without one, a
            // double such as 21.5 prints as 21.5.
            String text = point == null ? String.valueOf(result) : PointUtils.formatDisplayNumber(point, result);
            // Each value is stamped with its interval's start, not with any record's time.
            values.add(new DataSetDto.Entry.Value(text, DateTimeUtils.getIso8601TimeStamp(interval.getKey())));
        }
        return values;
    }
}
