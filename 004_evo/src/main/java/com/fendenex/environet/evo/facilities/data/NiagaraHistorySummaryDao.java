/*
 * Reads and deletes history summaries through NiagaraClient by building requests for
 * /history-summaries paths. A single summary is addressed by category id, and a set of summaries
 * is addressed by a Query.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The summaries of the station's histories, one per history; deleting one deletes its history. A
 * category id starts with "/", so it follows the resource path as it is.
 */
@Repository
public class NiagaraHistorySummaryDao {

    private final NiagaraClient niagaraClient;

    public NiagaraHistorySummaryDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public HistorySummaryDto getHistorySummary(String catId) {
        // catId "/a/b" gives "/history-summaries/a/b".
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/history-summaries" + catId).build();
        return niagaraClient.sendRequest(niagaraRequestDto, HistorySummaryDto.class);
    }

    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/history-summaries").withQuery(query).build();
        // HistorySummaryDto is passed so the QueryResult items are bound as summaries.
        QueryResult<HistorySummaryDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, HistorySummaryDto.class);
        // an empty list comes back from the station as none
        if (queryResult.getResults() == null) {
            queryResult.setResults(new ArrayList<>());
        }
        return queryResult;
    }

    public void deleteHistorySummary(String catId) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/history-summaries" + catId).build();
        // With a null response class the payload is not read, but a failing status still throws
        // from sendRequest.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    public BatchResultDto deleteHistorySummaries(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/history-summaries").withQuery(query).build();
        // The station reports how many summaries matched and were deleted in a BatchResultDto.
        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
