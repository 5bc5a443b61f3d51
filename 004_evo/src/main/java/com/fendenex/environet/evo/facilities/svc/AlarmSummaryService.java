/*
 * Loads alarm summaries from the Niagara summary DAO and replaces each summary's sparse point with
 * fuller data. The work is done in two passes: first gather point ids, plus collection ids for
 * points that have no id, then fetch each kind with a single IN-filtered query. The second pass
 * writes the results back into the same summary objects. A single summary goes through the same
 * list-based path as a query result.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmSummaryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class AlarmSummaryService {

    private final CollectionService collectionService;
    private final NiagaraAlarmSummaryDao niagaraAlarmSummaryDao;
    private final PointService pointService;

    public AlarmSummaryDto getAlarmSummary(String alarmSummaryCatId) {
        AlarmSummaryDto alarmSummaryDto = niagaraAlarmSummaryDao.getAlarmSummary(alarmSummaryCatId);
        // The result is wrapped in a one-element list so it can use the batch path. A null summary
        // is skipped inside the loop and returned as null.
        expandAlarmSummaryWithPointInfo(Collections.singletonList(alarmSummaryDto));
        return alarmSummaryDto;
    }

    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query) {
        QueryResult<AlarmSummaryDto> queryResult = niagaraAlarmSummaryDao.getAlarmSummaries(query);
        expandAlarmSummaryWithPointInfo(queryResult.getResults());
        return queryResult;
    }

    /**
     * Using IDs from alarm summary point-id and device collection-id, loads points and collections
     * and sets point in alarm summary
     * @param alarmSummaryDtos Alarm summaries to expand with Point
     */
    private void expandAlarmSummaryWithPointInfo(List<AlarmSummaryDto> alarmSummaryDtos) {
        // place all point and collection ids in a set
        Set<String> pointIds = new HashSet<>();
        // A collection id is gathered only for points whose own id is blank, so the two sets never
        // come from the same summary.
        Set<String> collectionIds = new HashSet<>();

        if (CollectionUtils.isNotEmpty(alarmSummaryDtos)) {
            for (AlarmSummaryDto alarmSummaryDto : alarmSummaryDtos) {
                if (alarmSummaryDto == null || alarmSummaryDto.getPoint() == null) {
                    continue;
                }

                String pointId = alarmSummaryDto.getPoint().getId();
                // Example: point id "p1" adds "p1" to the point set. A blank point id whose device
                // has collection id "c7" adds "c7" to the collection set instead.
                if(!StringUtils.isNullOrBlank(pointId)) {
                    pointIds.add(pointId);
                } else if (alarmSummaryDto.getPoint().getDevice() != null &&
                        !StringUtils.isNullOrBlank(alarmSummaryDto.getPoint().getDevice().getCollectionId())) {
                    String collectionId = alarmSummaryDto.getPoint().getDevice().getCollectionId();
                    collectionIds.add(collectionId);
                }
            }
        }

        // Get Points and Collections
        // create a map - key: point-id or collection-id that points to Point Dto or CollectionDto
        Map<String, PointDto> pointDtoMap = new HashMap<>();
        // When no ids were gathered, the query is skipped entirely and the map stays empty.
        if (CollectionUtils.isNotEmpty(pointIds)) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("id", new ArrayList<>(pointIds)));
            QueryResult<PointDto> queryResult = pointService.getPoints(query);
            if (queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())) {
                for (PointDto pointDto : queryResult.getResults()) {
                    // Keying by id turns the write-back step into a direct lookup. If ids repeat,
                    // the last result wins.
                    pointDtoMap.put(pointDto.getId(), pointDto);
                }
            }
        }

        Map<String, CollectionDto> collectionDtoMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collectionIds)) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("id", new ArrayList<>(collectionIds)));
            // One query covers every collection id gathered, instead of one lookup per summary.
            QueryResult<CollectionDto> queryResult = collectionService.getCollections(query,true);
            if (queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())) {
                for (CollectionDto collectionDto : queryResult.getResults()) {
                    collectionDtoMap.put(collectionDto.getId(), collectionDto);
                }
            }
        }

        // Set Point in each Alarm Summary
        if (CollectionUtils.isNotEmpty(alarmSummaryDtos)) {
            for (AlarmSummaryDto alarmSummaryDto : alarmSummaryDtos) {
                if (alarmSummaryDto == null || alarmSummaryDto.getPoint() == null) {
                    continue;
                }

                String pointId = alarmSummaryDto.getPoint().getId();
                // A point-id match takes priority. A summary whose point id was not returned by
                // the point query can still use the collection branch if its device has a
                // collection id.
                if (pointDtoMap.containsKey(pointId)) {
                    // The whole point object is swapped out, so summaries sharing a point id end
                    // up referencing the same PointDto instance.
                    alarmSummaryDto.setPoint(pointDtoMap.get(pointId));
                } else if (alarmSummaryDto.getPoint().getDevice() != null &&
                        collectionDtoMap.containsKey(alarmSummaryDto.getPoint().getDevice().getCollectionId())) {
                    CollectionDto collectionDto = collectionDtoMap.get(alarmSummaryDto.getPoint().getDevice().getCollectionId());
                    // In the collection branch the summary's own point object is kept, and only
                    // its device and location are overwritten from the collection's device.
                    alarmSummaryDto.getPoint().setDevice(collectionDto.getDevice());
                    alarmSummaryDto.getPoint().setLocation(collectionDto.getDevice().getLocation());
                }
            }
        }
    }

    /**
     * The collaborators are supplied through the constructor and kept in final fields.
     */
    public AlarmSummaryService(final CollectionService collectionService,
                               final NiagaraAlarmSummaryDao niagaraAlarmSummaryDao,
                               final PointService pointService) {
        this.collectionService = collectionService;
        this.niagaraAlarmSummaryDao = niagaraAlarmSummaryDao;
        this.pointService = pointService;
    }
}
