package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ControlGroupDto;
import com.fendenex.environet.evo.facilities.svc.ControlGroupService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
 * Control Group endpoints under a versioned path. The two list GETs share one path, and the Accept
 * type picks JSON or text/csv.
 */
@Controller
@Path("/{v: v\\d+}/control-groups")
public class ControlGroupResource {

    private final ControlGroupService controlGroupService;
    /**
     * Self links are built from getControlGroup by name, so that method name and this string must
     * stay in step.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getControlGroup");


    /**
     * Return a list of Control Groups.
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return A list of Control Groups.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<ControlGroupDto> getControlGroups(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<ControlGroupDto> queryResult = controlGroupService.getControlGroups(query);

        // Each result gets its own self link; the rest of the query result is returned as the
        // service built it.
        for (ControlGroupDto controlGroupDto : queryResult.getResults())
            controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));

        return queryResult;
    }

    /**
     * Return a list of Control Groups as a downloadable CSV file.
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return The downloadable file.
     * @throws IOException If there is an error while writing the CSV data.
     */
    @GET
    @Produces("text/csv")
    public Response getControlGroupsAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = controlGroupService.exportToCsv(query);
        // The download name is a localized message plus ".csv", so it changes with locale.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_CONTROL_GROUPS) + ".csv";
        return Response.ok(entity).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * Create a new ControlGroup.
     * @param controlGroupDto The values to populate the new ControlGroup with.
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return The new Control Group.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createControlGroup(ControlGroupDto controlGroupDto, @Context UriInfo uriInfo) {
        // A missing body is rejected before anything reaches the service.
        if (controlGroupDto == null)
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);

        ControlGroupDto createdControlGroupDto = controlGroupService.createControlGroup(controlGroupDto);
        // The ID of the group returned by the service, not of the request body, forms both the
        // self link and the Location header.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdControlGroupDto.getId());
        createdControlGroupDto.addLink(selfLinkDto);
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdControlGroupDto).build();
    }

    /**
     * Creates one or more Control Groups from uploaded CSV data.
     * @param csv The uploaded CSV data.
     * @return The batch result of the import.
     * @throws IOException If there is a problem reading the CSV data.
     */
    @POST
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createControlGroupsFromCsv(String csv) throws IOException {
        // The CSV import takes no updateExisting switch, unlike the circuit import.
        if (csv == null)
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_CSV);
        BatchResultDto results = controlGroupService.importFromCsv(csv);
        return results;
    }

    /**
     * Retrieve a single Control Group.
     * @param controlGroupId The Control Group ID.
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return The Control Group.
     */
    @GET
    @Path("/{control-group-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public ControlGroupDto getControlGroup(@PathParam("control-group-id") String controlGroupId, @Context UriInfo uriInfo) {
        ControlGroupDto controlGroupDto = controlGroupService.getControlGroup(controlGroupId);
        // A null from the service becomes EntityNotFoundException.
        if (controlGroupDto == null)
            throw new EntityNotFoundException("A controlGroup with the ID '" + controlGroupId + "' was not found.");
        controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));
        return controlGroupDto;
    }

    /**
     * Updates a ControlGroup
     * @param controlGroupId The ControlGroup ID.
     * @param updateTemplate The ControlGroup template used to supply the update values.
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return The updated Control Group.
     */
    @PUT
    @Path("/{control-group-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ControlGroupDto updateControlGroup(@PathParam("control-group-id") String controlGroupId, ControlGroupDto updateTemplate, @Context UriInfo uriInfo) {

        if (updateTemplate == null)
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_NULL_DEFINITION);

        // Checks run in this order: body present, group exists, then URL and body IDs match. An
        // unknown ID is reported as an invalid parameter carrying that ID, not as not-found.
        if (controlGroupService.getControlGroup(controlGroupId) == null)
            throw new InvalidParameterException(MessageKeys.CONTROL_GROUP_ID_NOT_FOUND, new Object[] {controlGroupId});

        // A body with no ID fails here rather than throwing, since the path ID is never null.
        if (!controlGroupId.equals(updateTemplate.getId()))
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);

        ControlGroupDto controlGroupDto = controlGroupService.updateControlGroup(updateTemplate);
        controlGroupDto.addLink(restLinkBuilder.getLink(uriInfo, controlGroupDto.getId()));

        return controlGroupDto;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteControlGroups(@Context UriInfo uriInfo) {
        // Bulk delete uses the no-paging builder, like the other bulk operations.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return controlGroupService.deleteControlGroups(query);
    }

    @DELETE
    @Path("/{control-group-id}")
    public void deleteControlGroup(@PathParam("control-group-id") String controlGroupId) {

        // The group is looked up first, so an unknown ID raises not-found before any delete is
        // attempted.
        if (controlGroupService.getControlGroup(controlGroupId) == null)
            throw new EntityNotFoundException("A Control Group with the ID '" + controlGroupId + "' was not found.");
        controlGroupService.deleteControlGroup(controlGroupId);

    }


    public ControlGroupResource(ControlGroupService controlGroupService) {
        this.controlGroupService = controlGroupService;
    }
}
