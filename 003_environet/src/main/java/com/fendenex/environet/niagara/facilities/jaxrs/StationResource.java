/*
 * Maps the station's REST paths onto StationService with one call each and no checks of its own.
 * Exceptions from the service, including the checked ones of the action and e-mail calls, pass
 * through to the caller.
 */
package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.niagara.facilities.svc.StationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

/**
 * The station itself: its configuration and platform, its name and units, the actions it takes,
 * the e-mail it sends and the files it keeps.
 */
@Path("/stations")
public class StationResource extends BaseResource
{
    private final StationService stationService = new StationService();

    @GET
    public StationDto getStation()
    {
        return stationService.getStationConfiguration();
    }

    /**
     * The whole station DTO goes to updateStation; what a missing field does is decided there.
     */
    @PUT
    public void updateStation(StationDto stationDto)
    {
        stationService.updateStation(stationDto);
    }

    @POST
    @Path("/perform-action")
    public void performStationAction(StationDto stationDto) throws Exception
    {
        stationService.performStationAction(stationDto);
    }

    @POST
    @Path("/email")
    public void sendEmail(NiagaraSendEmailDto niagaraSendEmailDto) throws Exception
    {
        stationService.sendEmail(niagaraSendEmailDto);
    }

    /**
     * Both query parameters are optional in JAX-RS, so either may arrive as null; the service
     * decides what a missing directory or name means.
     */
    @GET
    @Path("/file")
    public StationFileDto getStationFile(@QueryParam("directory") String directory, @QueryParam("name") String name)
    {
        return stationService.getStationFile(directory, name);
    }
}
