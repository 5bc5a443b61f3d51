package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * JaxRS REST service endpoint for points
 */
@Controller
@Path("/{v: v\\d+}/points")
public class PointResource
{

    /**
     * Set once through the constructor; every endpoint delegates to this service.
     */
    private final PointService pointService;
    /**
     * SELF_LINK_METHOD is a compile-time constant, so it already holds its value when this field
     * initializer runs, even though it is declared below. It must name the getPoint method,
     * because TenantResource builds point links with it too.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(),
            PointResource.SELF_LINK_METHOD);

    /**
     * Name of the method used to build self links to a single point.
     */
    public static final String SELF_LINK_METHOD = "getPoint";

    /**
     * Create a new point resource endpoint
     */
    public PointResource(PointService pointService)
    {
        this.pointService = pointService;
    }

    /**
     * Post a new point, create it and return its representation with an included identifier.
     *
     * @param pointDto
     *        the point to create
     * @param uriInfo
     *        injected URI metadata
     * @return the REST response, with <code>Location</code> header
     */
    @POST
    @Consumes(value = { "application/json" })
    @Produces(value = { "application/json" })
    public Response createPoint(@Valid PointDto pointDto, @Context UriInfo uriInfo)
    {

        // Bean validation does not reject a missing body, so a null DTO is turned into a parameter
        // error here before the service sees it.
        if (pointDto == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        pointDto = pointService.createPoint(pointDto);

        // The self link needs the ID the service assigned, so it can only be built after
        // createPoint returns.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, pointDto.getId());
        pointDto.addLink(selfLinkDto);

        // The same href is both the Location header of the 201 Created response and the self link
        // in the returned body.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(pointDto).build();
    }

    @GET
    @Produces(value = { "application/json" })
    public QueryResult<PointDto> getPoints(@Context UriInfo uriInfo)
    {
        // Filters, paging and sorting all come from the request's query parameters.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<PointDto> pointResult = pointService.getPoints(query);

        // Each point on the returned page gets its own self link. An empty page adds none.
        for (PointDto pointDto : pointResult.getResults())
        {
            pointDto.addLink(restLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return pointResult;
    }

    @GET
    @Path("/{point-id}")
    @Produces(value = { "application/json" })
    public PointDto getPoint(@PathParam("point-id") String pointId, @Context UriInfo uriInfo)
    {

        // A null result means no point has this ID, which is reported as not found.
        PointDto pointDto = pointService.getPoint(pointId, false);
        if (pointDto == null)
        {
            throw new EntityNotFoundException("A point with the ID '" + pointId + "' was not found.");
        }

        pointDto.addLink(restLinkBuilder.getLink(uriInfo, pointDto.getId()));

        return pointDto;
    }

    /**
     * Update an existing point.
     *
     * @param pointId
     *        The UUID of the point to be updated.
     * @param updateTemplate
     *        A representation of the point, included properties to be updated. The UUID in the template must
     *        match the UUID in the path.
     * @param uriInfo
     * @return the entity that was updated, with added REST links
     */
    @PUT
    @Path("/{point-id}")
    @Produces(value = { "application/json" })
    public PointDto updatePoint(@PathParam("point-id") String pointId,
            @Valid PointDto updateTemplate,
            @Context UriInfo uriInfo)
    {

        if (updateTemplate == null)
        {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        // The path ID wins: a body with a different or missing ID is rejected rather than updating
        // some other point. pointId comes from the path, so it is never null.
        if (!pointId.equals(updateTemplate.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        PointDto pointDto = pointService.updatePoint(updateTemplate);
        // The service returns null when the point does not exist.
        if (pointDto == null)
        {
            throw new EntityNotFoundException("A point with the UUID '" + pointId + "' was not found.");
        }

        pointDto.addLink(restLinkBuilder.getLink(uriInfo, pointDto.getId()));

        return pointDto;

    }

    /**
     * Updates multiple existing points.
     * 
     * @param p
     *        A representation of the point.
     * @param uriInfo
     * @return the result of the operation.
     */
    @PUT
    @Produces(value = { "application/json" })
    public BatchResultDto updatePoints(@Valid PointDto p, @Context UriInfo uriInfo)
    {

        // Batch operations build the query without paging, so every matching point is affected,
        // not just one page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return pointService.updatePoints(query, p);
    }

    /**
     * Delete multiple existing points.
     * 
     * @param uriInfo
     * @return the result of the operation.
     */
    @DELETE
    @Produces(value = { "application/json" })
    public BatchResultDto deletePoints(@Context UriInfo uriInfo)
    {

        // Unpaged for the same reason as updatePoints: the delete covers every match.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return pointService.deletePoints(query);
    }

    /**
     * Delete a single point.
     * 
     * @param pointId
     *        The ID of the point to delete.
     */
    @DELETE
    @Path("/{point-id}")
    public void deletePoint(@PathParam("point-id") String pointId)
    {
        // No existence check here. An unknown ID is handled by the service.
        pointService.deletePoint(pointId);
    }
}
