/*
 * Exposes maintenance events under /maintenance-events by forwarding each request to the one
 * MaintenanceService this resource holds. Calls with {id} in the path act on one event, and those
 * without take a Query and return a QueryResult or a BatchResultDto for the events it selects.
 * Every service call except deleteMaintenanceEvent gets null as its last argument.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.facilities.svc.MaintenanceService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

/**
 * The maintenance events kept by the station's maintenance scheduler: read, schedule, change,
 * start or end, and remove.
 */
@Path("/maintenance-events")
public class MaintenanceResource extends BaseResource
{
    /**
     * Created with each resource instance, so every instance has its own service object.
     */
    private final MaintenanceService maintenanceService = new MaintenanceService();

    @GET
    @Path("/{id}")
    public MaintenanceEventDto getMaintenanceEvent(@PathParam("id") String id)
    {
        return maintenanceService.getMaintenanceEvent(id, null);
    }

    @GET
    public QueryResult<MaintenanceEventDto> getMaintenanceEvents(Query query)
    {
        return maintenanceService.getMaintenanceEvents(query, null);
    }

    @POST
    public MaintenanceEventDto createMaintenanceEvent(MaintenanceEventDto maintenanceEventDto)
    {
        return maintenanceService.createMaintenanceEvent(maintenanceEventDto, null);
    }

    @PUT
    @Path("/{id}")
    public MaintenanceEventDto updateMaintenanceEvent(@PathParam("id") String id, MaintenanceEventDto maintenanceEventDto)
    {
        // The service takes the DTO before the id, the reverse of this method's parameter order;
        // the id comes from the path, not from the body.
        return maintenanceService.updateMaintenanceEvent(maintenanceEventDto, id, null);
    }

    @PUT
    public BatchResultDto updateMaintenanceEvents(Query query, MaintenanceEventDto maintenanceEventDto)
    {
        // The query and one DTO go to the service together, and the answer is a BatchResultDto
        // rather than the updated events.
        return maintenanceService.updateMaintenanceEvents(query, maintenanceEventDto, null);
    }

    @DELETE
    @Path("/{id}")
    public void deleteMaintenanceEvent(@PathParam("id") String id)
    {
        // The only service call here without a trailing null, and the only handler that returns
        // nothing.
        maintenanceService.deleteMaintenanceEvent(id);
    }

    @DELETE
    public BatchResultDto deleteMaintenanceEvents(Query query)
    {
        return maintenanceService.deleteMaintenanceEvents(query, null);
    }
}
