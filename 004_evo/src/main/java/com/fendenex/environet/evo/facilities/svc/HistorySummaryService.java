/*
 * Reads history summaries through the Niagara DAO, then swaps each summary's embedded point
 * reference for the full point that PointService returns. Delete requests are checked and passed
 * straight to the same DAO. Reads by id and reads by query both go through one private expansion
 * step: it collects the distinct point ids, runs a single "id in" point query and replaces the
 * matched references in place. Deletes never touch points, and the only state held is the two
 * injected collaborators.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.data.NiagaraHistorySummaryDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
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
public class HistorySummaryService {
    private final NiagaraHistorySummaryDao niagaraHistorySummaryDao;
    private final PointService pointService;

    public HistorySummaryDto  getHistorySummary(String historySummaryCatId) {
        HistorySummaryDto historSummaryDto = niagaraHistorySummaryDao.getHistorySummary(historySummaryCatId);
        // Wrapping the single result in a list lets it share the batch expansion path; a null
        // summary from the DAO is skipped there and returned unchanged.
        expandHistorySummaryWithPointInfo(Collections.singletonList(historSummaryDto));
        return historSummaryDto;
    }

    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query) {
        QueryResult<HistorySummaryDto> queryResult = niagaraHistorySummaryDao.getHistorySummaries(query);
        // The entries of the DAO's result list are mutated in place, so the same QueryResult
        // object is returned carrying the expanded points.
        expandHistorySummaryWithPointInfo(queryResult.getResults());
        return queryResult;
    }

    public void deleteHistorySummary(String historySummaryCatId) {
        // Only null is rejected here; an empty or blank id is still handed to the DAO.
        if(historySummaryCatId == null){
            throw new InvalidParameterException(MessageKeys.HISTORY_MISSING_SUMMARY_CATEGORY_ID);
        }

        niagaraHistorySummaryDao.deleteHistorySummary(historySummaryCatId);
    }

    public BatchResultDto deleteHistorySummaries(Query query) {
        // A bulk delete needs a query with a filter; without one the call fails before reaching
        // the DAO.
        if(query == null || query.getFilter() == null){
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        BatchResultDto batchResultDto = niagaraHistorySummaryDao.deleteHistorySummaries(query);
        return batchResultDto;
    }

    /**
     * Works in two passes around one point query so the number of point lookups does not grow with
     * the number of summaries. For example, summaries referencing points A, A and B yield the id
     * set {A, B}, one query, and both A summaries receive the same PointDto instance.
     */
    private void expandHistorySummaryWithPointInfo(List<HistorySummaryDto> historySummaryDtos) {
        Set<String> pointIds = new HashSet<>();
        if(CollectionUtils.isNotEmpty(historySummaryDtos)) {
            for(HistorySummaryDto historySummaryDto : historySummaryDtos) {
                if(historySummaryDto != null && historySummaryDto.getPoint() != null && !StringUtils.isNullOrBlank(historySummaryDto.getPoint().getId())){
                    pointIds.add(historySummaryDto.getPoint().getId());
                }
            }
        }

        Map<String, PointDto> pointDtoMap = new HashMap<>();
        // When no summary carries a usable point id, PointService is not called at all and the map
        // stays empty.
        if(CollectionUtils.isNotEmpty(pointIds)) {
            Query query = new Query();
            query.setFilter(new Query.QueryInFilter("id", new ArrayList<String>(pointIds)));
            QueryResult<PointDto> queryResult = pointService.getPoints(query);
            if(queryResult != null && CollectionUtils.isNotEmpty(queryResult.getResults())){
                for(PointDto pointDto : queryResult.getResults()) {
                    // If the point query returns two points with the same id, the later one
                    // overwrites the earlier in the map.
                    pointDtoMap.put(pointDto.getId(), pointDto);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(historySummaryDtos)) {
            for(HistorySummaryDto historySummaryDto : historySummaryDtos) {
                // Summaries whose point id was blank or not returned by the point query keep their
                // original point object.
                if(historySummaryDto != null && historySummaryDto.getPoint() != null && pointDtoMap.containsKey(historySummaryDto.getPoint().getId())){
                    historySummaryDto.setPoint(pointDtoMap.get(historySummaryDto.getPoint().getId()));
                }
            }
        }
    }

    public HistorySummaryService(NiagaraHistorySummaryDao niagaraHistorySummaryDao,
                                 PointService pointService) {
        this.niagaraHistorySummaryDao = niagaraHistorySummaryDao;
        this.pointService = pointService;
    }
}
