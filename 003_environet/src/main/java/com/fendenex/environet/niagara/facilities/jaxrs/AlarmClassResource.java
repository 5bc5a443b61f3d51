package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.AlarmClassService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The station's alarm classes: read, add, rename or change their e-mail recipient, and remove.
 */
@Path("/alarm-classes")
public class AlarmClassResource extends BaseResource
{
    private final AlarmClassService alarmClassService = new AlarmClassService();

    @GET
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query)
    {
        return alarmClassService.getAlarmClasses(query, null);
    }

    @GET
    @Path("/{id}")
    public AlarmClassDto getAlarmClass(@PathParam("id") String id)
    {
        AlarmClassDto alarmClassDto = alarmClassService.getAlarmClassDto(id, null);
        if (alarmClassDto == null)
        {
            throw new EntityNotFoundException("An alarm class with the id '" + id + "' was not found.");
        }
        return alarmClassDto;
    }

    @POST
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClassDto)
    {
        return alarmClassService.createAlarmClass(alarmClassDto, null);
    }

    @PUT
    @Path("/{id}")
    public AlarmClassDto updateAlarmClass(@PathParam("id") String id, AlarmClassDto alarmClassDto)
    {
        return alarmClassService.updateAlarmClass(alarmClassDto, id, null);
    }

    @DELETE
    @Path("/{id}")
    public void deleteAlarmClass(@PathParam("id") String id)
    {
        alarmClassService.deleteAlarmClass(id);
    }
}
