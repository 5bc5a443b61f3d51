package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.HistoryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The records of the station's histories: read, edit, delete. A record's id holds slashes
 * ("/station/history name/time").
 */
@Path("/histories")
public class HistoryResource extends BaseResource
{
    private final HistoryService historyService = new HistoryService();

    @GET
    @Path("/{id : .+}")
    public HistoryDto getHistory(@PathParam("id") String id)
    {
        return historyService.getHistory(HistoryService.toCategoryId(id));
    }

    @GET
    public QueryResult<HistoryDto> getHistories(Query query)
    {
        return historyService.getHistories(query);
    }

    @PUT
    @Path("/{id : .+}")
    public HistoryDto updateHistory(@PathParam("id") String id, HistoryDto historyDto)
    {
        return historyService.updateHistory(HistoryService.toCategoryId(id), historyDto);
    }

    @PUT
    public BatchResultDto updateHistories(Query query, HistoryDto historyDto)
    {
        return historyService.updateHistories(query, historyDto);
    }

    @DELETE
    public BatchResultDto deleteHistories(Query query)
    {
        return historyService.deleteHistories(query);
    }
}
