/*
 * Exposes device templates as a versioned REST collection whose first path segment must be v
 * followed by digits, such as v1 or v2. Each handler turns the request into a call on
 * DeviceTemplateService. List, read and update responses get a link from restLinkBuilder, while
 * import and bulk delete return the service's BatchResultDto as it is. A missing template is
 * reported by throwing EntityNotFoundException, and a bad body by throwing
 * InvalidParameterException with a message key.
 */
package com.fendenex.environet.evo.templates.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.templates.svc.DeviceTemplateService;

import java.util.List;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/device-templates")
public class DeviceTemplateResource {

    private final DeviceTemplateService deviceTemplateService;
    /**
     * Built from this class and the name of the getDeviceTemplate handler; handlers pass it each
     * returned template's ID to get a link.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(),
            "getDeviceTemplate");

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<DeviceTemplateDto> getDeviceTemplates(@Context UriInfo uriInfo) {
        // Query-string parameters are turned into a single-value map, then into a Query that the
        // service evaluates.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<DeviceTemplateDto> queryResult = deviceTemplateService.getDeviceTemplates(query);

        // Links are added after the service returns, so each DTO in the result carries its own
        // link.
        for (DeviceTemplateDto deviceTemplateDto : queryResult.getResults()) {
            deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));
        }

        return queryResult;
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceTemplateDto getDeviceTemplate(@PathParam("id") String id, @Context UriInfo uriInfo) {
        DeviceTemplateDto deviceTemplateDto = deviceTemplateService.getDeviceTemplate(id);

        // A null result from the service means no template has this ID.
        if (deviceTemplateDto == null) {
            throw new EntityNotFoundException("A device template with the ID '" + id + "' was not found.");
        }

        deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));
        return deviceTemplateDto;
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceTemplateDto updateDeviceTemplate(@PathParam("id") String id, @Valid DeviceTemplateDto dto, @Context UriInfo uriInfo) {

        // Existence is checked before the body, so an unknown ID gives not-found even when the
        // body is null or carries another ID.
        if (!deviceTemplateService.deviceTemplateExists(id)) {
            throw new EntityNotFoundException("A device template with the ID '" + id + "' was not found.");
        }

        if (dto == null)  {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        // The body's ID must equal the URL's, so a PUT to one template cannot overwrite another; a
        // null body ID also fails, since equals(null) is false.
        if (!id.equals(dto.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        DeviceTemplateDto deviceTemplateDto = deviceTemplateService.updateDeviceTemplate(dto);
        deviceTemplateDto.addLink(restLinkBuilder.getLink(uriInfo, deviceTemplateDto.getId()));
        return deviceTemplateDto;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto importDeviceTemplate(@Valid List<DeviceTemplateDto> deviceTemplateDtos, @Context UriInfo uriInfo) {
        // A null list is rejected here; the service's batch result is returned without links.
        if (deviceTemplateDtos == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        return deviceTemplateService.importDeviceTemplates(deviceTemplateDtos);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteDeviceTemplates(@Context UriInfo uriInfo) {
        // Unlike the listing, this uses the no-paging builder before handing the query to the
        // service.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceTemplateService.deleteDeviceTemplates(query);
    }

    @DELETE
    @Path("/{id}")
    public void deleteDeviceTemplate(@PathParam("id") String id) {
        deviceTemplateService.deleteDeviceTemplate(id);
    }

    public DeviceTemplateResource(DeviceTemplateService deviceTemplateService) {
        this.deviceTemplateService = deviceTemplateService;
    }
}
