/*
 * Converts between the pointdata request parameter and a list of PointDataQueryDto objects.
 * Queries are separated by semicolons, and each query's parts by commas in a fixed order: queryId,
 * pointId, rollUp, rollUpFunction, timeframe, start, end. buildFromRequestParameters parses each
 * query through parsePointDataQuery and rejects repeated ids; toRequestParameters writes the same
 * format through getQueryString.
 */
package com.fendenex.environet.evo.query.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery.RollUp;
import com.fendenex.environet.evo.query.DataSetQuery.RollUpFunction;
import com.fendenex.environet.evo.query.DataSetQuery.TimeFrame;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointDataQueryBuilder {

	private static final String POINT_DATA_QUERY = "pointdata";
	private static final String QUERY_DELIMITER = ";";
	private static final String QUERY_PART_DELIMITER = ",";
	/**
	 * Builds List<PointDataQueryDto> from http request parameters.
	 * Query example: ?pointdata=1;2;3
	 * There has to be at least the queryId and the pointId.
	 * Everything else is optional.
	 * @param requestParams request parameters as map
	 */
	public static List<PointDataQueryDto> buildFromRequestParameters(Map<String, String> requestParams){
		List<PointDataQueryDto> pointDataQueries = new ArrayList<>();
		String pointDataQueryString = requestParams.get(POINT_DATA_QUERY);
		// A missing or blank parameter yields an empty list rather than an error.
		if (!StringUtils.isNullOrBlank(pointDataQueryString)) {
			// split drops trailing empty pieces, so "q1,p1;" gives one query, but an empty middle
			// piece, as in "q1,p1;;q2,p2", reaches the parser and fails as a missing point id.
			String[] queries = pointDataQueryString.split(QUERY_DELIMITER);
			List<String> queryIds = new ArrayList<>();
			for (String query : queries) {
				PointDataQueryDto pointDataQueryDto = parsePointDataQuery(query);
				// The first repeated id aborts the whole request, so no partial list is returned.
				if (queryIds.contains(pointDataQueryDto.getQueryId())) {
					throw new InvalidParameterException(MessageKeys.QUERY_DUPLICATE_ID);
				}
				queryIds.add(pointDataQueryDto.getQueryId());
				pointDataQueries.add(pointDataQueryDto);
			}
		}
		return pointDataQueries;
	}

	public static Map<String, String> toRequestParameters(List<PointDataQueryDto> pointDataQueryDtoList){
		Map<String, String> requestParameters = new HashMap<>();
		// A null or empty list leaves no pointdata entry, which buildFromRequestParameters reads
		// back as an empty list.
		if (pointDataQueryDtoList != null && !pointDataQueryDtoList.isEmpty()) {
			StringBuilder pointDataQueryString = new StringBuilder();
			for (int i = 0; i < pointDataQueryDtoList.size(); i++) {
				if (i > 0) {
					pointDataQueryString.append(QUERY_DELIMITER);
				}
				PointDataQueryDto pointDataQueryDto = pointDataQueryDtoList.get(i);
				pointDataQueryString.append(getQueryString(pointDataQueryDto));
			}
			requestParameters.put(POINT_DATA_QUERY, pointDataQueryString.toString());
		}
		return requestParameters;
	}

	/**
	 * A null enum leaves its slot empty so later parts keep their positions: id q1, point p1 and
	 * three null enums give "q1,p1,,,," which ends as "q1,p1".
	 */
	private static String getQueryString(PointDataQueryDto pointDataQueryDto){
		StringBuilder pointDataQueryString = new StringBuilder();
		// StringBuilder.append writes a null id as the text null.
		pointDataQueryString.append(pointDataQueryDto.getQueryId()).append(QUERY_PART_DELIMITER);
		pointDataQueryString.append(pointDataQueryDto.getPointId()).append(QUERY_PART_DELIMITER);
		if (pointDataQueryDto.getRollUp() != null) {
			pointDataQueryString.append(pointDataQueryDto.getRollUp().name());
		}
		pointDataQueryString.append(QUERY_PART_DELIMITER);
		if (pointDataQueryDto.getRollUpFunction() != null) {
			pointDataQueryString.append(pointDataQueryDto.getRollUpFunction().name());
		}
		pointDataQueryString.append(QUERY_PART_DELIMITER);
		if (pointDataQueryDto.getTimeframe() != null) {
			pointDataQueryString.append(pointDataQueryDto.getTimeframe().name());
		}
		pointDataQueryString.append(QUERY_PART_DELIMITER);
		// Start and end are written only for these three timeframes and are otherwise left out
		// even if set.
		if (TimeFrame.USER_DEFINED.equals(pointDataQueryDto.getTimeframe()) ||
				TimeFrame.LAST_BILLING_CYCLE.equals(pointDataQueryDto.getTimeframe()) ||
				TimeFrame.CURRENT_BILLING_CYCLE.equals(pointDataQueryDto.getTimeframe())) {
			String timeFrameStart = DateTimeUtils.getIso8601TimeStamp(pointDataQueryDto.getUserTimeFrameStart());
			String timeFrameEnd = DateTimeUtils.getIso8601TimeStamp(pointDataQueryDto.getUserTimeFrameEnd());
			pointDataQueryString.append(timeFrameStart).append(QUERY_PART_DELIMITER);
			pointDataQueryString.append(timeFrameEnd);
		}
		// Remove trailing commas
		return pointDataQueryString.toString().replaceAll("(,)+$", "");
	}

	private static PointDataQueryDto parsePointDataQuery(String pointDataQueryString){
		// split drops trailing empty parts, so fields past the last non-empty part keep the DTO
		// defaults NONE, NONE, NOW and zero times.
		String[] queryParts = pointDataQueryString.split(QUERY_PART_DELIMITER);
		// Only a string of commas alone, such as ",,", splits into zero parts and reaches the
		// missing-id error below.
		if (queryParts.length > 0) {
			PointDataQueryDto pointDataQueryDto = new PointDataQueryDto();
			pointDataQueryDto.setQueryId(queryParts[0]);
			if (queryParts.length > 1) {
				pointDataQueryDto.setPointId(queryParts[1]);
				if (queryParts.length > 2) {
					RollUp rollup = RollUp.NONE;
					String rawRollUp = queryParts[2];
					// An empty slot keeps NONE; names match case-insensitively and an unknown one
					// fails with the raw text.
					if (!rawRollUp.isEmpty()) {
						try {
							rollup = RollUp.valueOf(rawRollUp.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP, rawRollUp);
						}
					}
					pointDataQueryDto.setRollUp(rollup);
				}
				if (queryParts.length > 3) {
					RollUpFunction rollupFunction = RollUpFunction.NONE;
					String rawRollupFunction = queryParts[3];
					if (!rawRollupFunction.isEmpty()) {
						try {
							rollupFunction = RollUpFunction.valueOf(rawRollupFunction.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP_FUNCTION, rawRollupFunction);
						}
					}
					pointDataQueryDto.setRollUpFunction(rollupFunction);
				}
				if (queryParts.length > 4) {
					// Same rules as roll-up, with NOW kept for an empty slot.
					TimeFrame tf = TimeFrame.NOW;
					String rawTimeFrame = queryParts[4];
					if (!rawTimeFrame.isEmpty()) {
						try {
							tf = TimeFrame.valueOf(rawTimeFrame.toUpperCase());
						} catch (IllegalArgumentException e) {
							throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TIMEFRAME, rawTimeFrame);
						}
					}
					pointDataQueryDto.setTimeframe(tf);
				}
				// Times are read whenever present, whatever the timeframe; a null parse result
				// leaves the field at zero.
				if (queryParts.length > 5) {
					Date tfStart = DateTimeUtils.getDateFromIso8601String(queryParts[5]);
					if (tfStart != null) {
						pointDataQueryDto.setUserTimeFrameStart(tfStart.getTime());
					}
				}
				if (queryParts.length > 6) {
					Date tfEnd = DateTimeUtils.getDateFromIso8601String(queryParts[6]);
					if (tfEnd != null) {
						pointDataQueryDto.setUserTimeFrameEnd(tfEnd.getTime());
					}
				}
				return pointDataQueryDto;
			} else {
				// A query holding only an id, such as "q1", is rejected for lacking a point id.
				throw new InvalidParameterException(MessageKeys.POINT_MISSING_UUID);
			}
		}
		throw new InvalidParameterException(MessageKeys.QUERY_MISSING_ID);
	}

}
