package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.io.IOException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's alarms: read, acknowledge or annotate, and clear.
 */
@Path("/alarms")
public class AlarmResource extends BaseResource
{
    private final AlarmService alarmService = new AlarmService();

    @GET
    @Path("/{id}")
    public AlarmDto getAlarm(@PathParam("id") String id) throws IOException
    {
        return alarmService.getAlarm(id, null);
    }

    @GET
    public QueryResult<AlarmDto> getAlarms(Query query)
    {
        return alarmService.getAlarms(query, null);
    }

    @PUT
    @Path("/{id}")
    public AlarmDto updateAlarm(@PathParam("id") String id, AlarmDto alarmDto) throws IOException
    {
        return alarmService.updateAlarm(alarmDto, id, null);
    }

    @PUT
    public BatchResultDto updateAlarms(Query query, AlarmDto alarmDto)
    {
        return alarmService.updateAlarms(query, alarmDto, null);
    }

    @DELETE
    @Path("/{id}")
    public void deleteAlarm(@PathParam("id") String id) throws IOException
    {
        alarmService.deleteAlarm(id, null);
    }

    @DELETE
    public BatchResultDto deleteAlarms(Query query)
    {
        return alarmService.deleteAlarms(query, null);
    }
}
