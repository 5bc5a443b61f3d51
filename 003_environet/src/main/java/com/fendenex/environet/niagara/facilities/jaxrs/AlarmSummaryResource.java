package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmSummaryService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's alarms grouped by their source.
 */
@Path("/alarm-summaries")
public class AlarmSummaryResource extends BaseResource
{
    private final AlarmSummaryService alarmSummaryService = new AlarmSummaryService();

    @GET
    public QueryResult<AlarmSummaryDto> getAlarmSummaries(Query query)
    {
        return alarmSummaryService.getAlarmSummaries(query, null);
    }

    @GET
    @Path("/{id}")
    public AlarmSummaryDto getAlarmSummary(@PathParam("id") String id)
    {
        return alarmSummaryService.getAlarmSummary(id, null);
    }
}
