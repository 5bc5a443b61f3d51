package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationsDto;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST/Jersey presentation-tier endpoint handler for stations.
 */
@Controller
@Path("/{v: v\\d+}/stations")
public class StationResource {

    /**
     * Set once through the constructor.
     */
    private final StationService stationService;

    /**
     * Contructs the instance, with required services.
     *
     * @param stationService
     */
    public StationResource(StationService stationService) {
        this.stationService = stationService;
    }

    /**
     * Gets the whole station information graph
     *
     * @param uriInfo
     * @return the stations
     */
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public StationsDto getStations(@Context UriInfo uriInfo) {
        // The whole station graph is returned. Query parameters are not applied.
        return stationService.getStations();
    }

    /**
     * Gets a single station instance.
     *
     * @param stationId
     * The ID of the station to fetch.
     * @param uriInfo
     * @return the fetched station
     */
    @Path("{station-id}")
    @GET
    @Produces(value = {MediaType.APPLICATION_JSON})
    public StationDto getStation(@PathParam("station-id") String stationId, @Context UriInfo uriInfo) {
        // Trimming rejects IDs made only of whitespace as well as empty ones.
        if (stationId == null || stationId.trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.STATION_MISSING_ID);
        }
        if (!stationService.stationIdIsValid(stationId)) {
            throw new InvalidParameterException(MessageKeys.STATION_ID_NOT_FOUND, stationId);
        }
        return stationService.getStation(stationId);
    }

    /**
     * Updates the given station.
     *
     * @param update
     * The information to change
     * @param uriInfo
     */
    @PUT
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public void updateStation(StationDto update, @Context UriInfo uriInfo) {
        // When the body carries no stationId, setIdToPrimary is applied before the update. A null
        // body is passed to the service unchanged.
        if (update != null && update.getStationId() == null) {
            stationService.setIdToPrimary(update);
        }
        stationService.updateStation(update);
    }

    /**
     * Gets all the alarm classes available.
     *
     * @param uriInfo
     * @return the paged query result.
     */
    @GET
    @Path("/alarm-classes")
    @Produces(value = {MediaType.APPLICATION_JSON})
    public QueryResult<AlarmClassDto> getAlarmClasses(@Context UriInfo uriInfo) {
        // Alarm classes support the same query-string filtering and paging as the other
        // collections.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return stationService.getAlarmClasses(query);
    }

    /**
     * Acts on a station with the provided action
     *
     * @param update
     * The provided action
     * @param uriInfo
     * @return accepted on success, else exception
     */
    @POST
    @Path("/perform-action")
    @Consumes(value = {MediaType.APPLICATION_JSON})
    @Produces(value = {MediaType.APPLICATION_JSON})
    public Response performStationAction(StationDto update, @Context UriInfo uriInfo) {
        // Same ID handling as updateStation: a missing stationId goes through setIdToPrimary
        // first.
        if (update != null && update.getStationId() == null) {
            stationService.setIdToPrimary(update);
        }
        stationService.performStationAction(update);
        // Responds 202 Accepted, echoing the request body, including any ID filled in above.
        return Response.accepted(update).build();
    }
}
