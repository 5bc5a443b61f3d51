package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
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

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST/JaxRS presentation-tier endpoint handler for tenants.
 */
@Controller
@Path("/{v: v\\d+}/tenants")
public class TenantResource
{

    private final TenantService tenantService;
    private final PointService pointService;
    private final CircuitService circuitService;
    /**
     * Point and circuit links target those resources' own self methods, so their hrefs address
     * /points/{id} and /circuits/{id}, not a path under the tenant. The method names must stay in
     * step with getPoint and getCircuit.
     */
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class,
            com.fendenex.environet.evo.facilities.jaxrs.PointResource.SELF_LINK_METHOD);
    private final RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder(CircuitResource.class, "getCircuit");
    /**
     * Must name this class's getTenant method, or every tenant self link breaks.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getTenant");

    /**
     * Contructs the instance, with required services.
     *
     * @param tenantService a service instance
     * @param pointService a service instance
     * @param circuitService a service instance
     */
    public TenantResource(TenantService tenantService, PointService pointService, CircuitService circuitService)
    {
        this.tenantService = tenantService;
        this.pointService = pointService;
        this.circuitService = circuitService;
    }

    /**
     * Get the UUIDs and basic metadata for multiple tenants, with optional filters, paging, and sorting, and return
     * their representations with basic metadata. If no URI query parameters are supplied, returns all tenants.
     *
     * @param uriInfo
     *            injected URI metadata
     * @return representations and metadata for all matching tenants.
     */
    @GET
    @Produces(value = { "application/json" })
    public QueryResult<TenantDto> getTenants(@Context UriInfo uriInfo)
    {
        // Filters, paging and sorting are taken from the query string.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<TenantDto> tenantResult = tenantService.getTenants(query);

        // Each tenant on the page gets a self link. An empty page adds none.
        for (TenantDto tenantDto : tenantResult.getResults())
        {
            tenantDto.addLink(restLinkBuilder.getLink(uriInfo, tenantDto.getId()));
        }

        return tenantResult;
    }

    /**
     * Export the tenants matching the optional filters, paging, and sorting as a CSV attachment.
     *
     * @param uriInfo
     *            injected URI metadata
     * @return the CSV content, with a <code>Content-Disposition</code> header naming the file.
     */
    @GET
    @Produces(value = { "text/csv" })
    public Response getTenantsAsCsv(@Context UriInfo uriInfo)
            throws IOException
    {
        // This method shares its path and verb with getTenants. The request's Accept header
        // selects it when it asks for text/csv.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String csv = tenantService.exportToCsv(query);

        // The base file name comes from the localized message for this key. The ".csv" extension
        // is always appended.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_TENTANTS);
        fileName += ".csv";

        return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * Get the representations for all points associated to the given tenant.
     *
     * @param tenantId
     *            The UUID of the tenant to which the points must be associated.
     * @param uriInfo
     *            injected URI metadata
     * @return representations and metadata for all matching points.
     */
    @GET
    @Path("/{tenant-id}/points")
    @Produces(value = { "application/json" })
    public QueryResult<PointDto> getPoints(@PathParam("tenant-id") String tenantId, @Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // The tenant ID is passed straight to the service. There is no separate check that the
        // tenant exists.
        QueryResult<PointDto> pointResult = pointService.getPointsByTenantId(tenantId, query);

        for (PointDto pointDto : pointResult.getResults())
        {
            // Links are built with the point resource's builder, matching the links returned by
            // PointResource.
            pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return pointResult;
    }

    /**
     * Get the representations for all circuits associated to the given tenant.
     *
     * @param tenantId
     *            The UUID of the tenant to which the circuits must be associated.
     * @param uriInfo
     *            injected URI metadata
     * @return representations and metadata for all matching circuits.
     */
    @GET
    @Path("/{tenant-id}/circuits")
    @Produces(value = { "application/json" })
    public QueryResult<CircuitDto> getCircuits(@PathParam("tenant-id") String tenantId, @Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // The tenant ID is passed straight to the service, as for points.
        QueryResult<CircuitDto> circuitResult = circuitService.getCircuitsByTenantId(tenantId, query);

        for (CircuitDto circuitDto : circuitResult.getResults())
        {
            // Links are built with the circuit resource's builder.
            circuitDto.addLink(circuitRestLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }

        return circuitResult;
    }

    /**
     * Post new tenant instance, create it and return its representation with an included identifier.
     *
     * @param tenantDto the tenant to create.
     * @param uriInfo injected URI metadata
     * @return the REST response, with <code>Location</code> header
     */
    @POST
    @Consumes(value = { "application/json" })
    @Produces(value = { "application/json" })
    public Response createTenant(@Valid TenantDto tenantDto, @Context UriInfo uriInfo)
    {

        // A missing body arrives as null and is rejected before the service is called.
        if (tenantDto == null)
        {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        tenantDto = tenantService.createTenant(tenantDto);

        // The self link needs the ID the service assigned, so it must follow createTenant.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, tenantDto.getId());
        tenantDto.addLink(selfLinkDto);

        // The same href serves as the Location header of the 201 Created response and as the self
        // link in the body.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(tenantDto).build();
    }

    /**
     * A POST with a text/csv body imports many tenants at once. When the updateExisting query
     * parameter is absent it defaults to true.
     */
    @POST
    @Consumes(value = { "text/csv" })
    @Produces(value = { "application/json" })
    public BatchResultDto createTenantsFromCsv(final String csv,
            @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting)
            throws IOException
    {
        // Only null is rejected. An empty string is passed on to the importer.
        if (csv == null)
        {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_CSV);
        }
        return tenantService.importFromCsv(csv, updateExisting);
    }

    /**
     * Get the tenant having the given ID.
     *
     * @param uriInfo injected URI metadata
     */
    @GET
    @Path("/{tenant-id}")
    @Produces(value = { "application/json" })
    public TenantDto getTenant(@PathParam("tenant-id") String tenantId, @Context UriInfo uriInfo)
    {

        // A null result is reported as not found.
        TenantDto tenantDto = tenantService.getTenantById(tenantId);
        if (tenantDto == null)
        {
            throw new EntityNotFoundException("A tenant with the ID '" + tenantId + "' was not found.");
        }

        tenantDto.addLink(restLinkBuilder.getLink(uriInfo, tenantDto.getId()));

        return tenantDto;
    }

    /**
     * Update an existing tenant.
     *
     * @param tenantId
     * The UUID of the Tenant to be updated.
     * @param updateTemplate
     * A representation of the Tenant, including properties to be updated. The UUID in the template must match
     * the UUID in the path.
     * @param uriInfo injected URI metadata
     * @return the entity that was updated, with added REST links
     */
    @PUT
    @Path("/{tenant-id}")
    @Consumes(value = { "application/json" })
    @Produces(value = { "application/json" })
    public TenantDto updateTenant(@PathParam("tenant-id") String tenantId,
            @Valid TenantDto updateTemplate,
            @Context UriInfo uriInfo)
    {

        // Existence is checked first, so an unknown ID is reported even when the body is missing
        // or mismatched. Here it is a parameter error, whereas getTenant reports not found.
        if (tenantService.getTenantById(tenantId) == null)
        {
            throw new InvalidParameterException(MessageKeys.TENANT_ID_NOT_FOUND, tenantId);
        }
        if (updateTemplate == null)
        {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        // tenantId comes from the path and is never null. A body ID that differs or is missing is
        // rejected.
        if (!tenantId.equals(updateTemplate.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        TenantDto tenantDto = tenantService.updateTenant(updateTemplate);

        // The self link uses the ID returned by the service, which matched the path ID above.
        tenantDto.addLink(restLinkBuilder.getLink(uriInfo, tenantDto.getId()));

        return tenantDto;
    }

    /**
     * Updates existing tenants.
     *
     * @param template
     *            A template containing properties that should apply to all tenants matching the given query
     * @param uriInfo injected URI metadata
     * @return the result of the operation in a Batch DTO.
     */
    @PUT
    @Consumes(value = { MediaType.APPLICATION_JSON })
    @Produces(value = { MediaType.APPLICATION_JSON })
    public BatchResultDto updateTenants(@Valid TenantDto template, @Context UriInfo uriInfo)
    {
        // A null template is rejected before any tenant is touched.
        if (template == null)
        {
            throw new InvalidParameterException(MessageKeys.TENANT_NULL_DEFINITION);
        }
        // Built without paging, so the template applies to every matching tenant, not just one
        // page.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        BatchResultDto result = tenantService.updateTenants(template, query);
        return result;
    }

    /**
     * Delete multiple tenants.
     *
     * @return the result of the operation.
     */
    @DELETE
    @Produces(value = { MediaType.APPLICATION_JSON })
    public BatchResultDto deleteTenants(@Context UriInfo uriInfo)
    {
        // Unpaged, so every tenant matching the filters is deleted.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        BatchResultDto result = tenantService.deleteTenants(query);
        return result;
    }

    /**
     * Delete a single tenant; fails if it is not found.
     *
     * @param tenantId
     *            The ID of the entity to delete.
     */
    @DELETE
    @Path("/{tenant-id}")
    public void deleteTenant(@PathParam("tenant-id") String tenantId)
    {

        // The explicit existence check makes an unknown ID fail as not found, as the Javadoc
        // promises.
        if (tenantService.getTenantById(tenantId) == null)
        {
            throw new EntityNotFoundException("A tenant with the ID '" + tenantId + "' was not found.");
        }
        tenantService.deleteTenant(tenantId);
    }
}
