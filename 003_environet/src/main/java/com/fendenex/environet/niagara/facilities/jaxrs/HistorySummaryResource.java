package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.HistoryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The summaries of the station's histories, one per history: read, and delete with the history.
 * A summary's id is its history's id ("/station/history name").
 */
@Path("/history-summaries")
public class HistorySummaryResource extends BaseResource
{
    private final HistoryService historyService = new HistoryService();

    @GET
    @Path("/{id : .+}")
    public HistorySummaryDto getHistorySummary(@PathParam("id") String id)
    {
        return historyService.getHistorySummary(HistoryService.toCategoryId(id));
    }

    @GET
    public QueryResult<HistorySummaryDto> getHistorySummaries(Query query)
    {
        return historyService.getHistorySummaries(query);
    }

    @DELETE
    @Path("/{id : .+}")
    public void deleteHistorySummary(@PathParam("id") String id)
    {
        historyService.deleteHistorySummary(HistoryService.toCategoryId(id));
    }

    @DELETE
    public BatchResultDto deleteHistorySummaries(Query query)
    {
        return historyService.deleteHistorySummaries(query);
    }
}
