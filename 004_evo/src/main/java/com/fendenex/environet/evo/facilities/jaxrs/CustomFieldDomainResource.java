package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CustomFieldDomainDto;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

import static com.fendenex.environet.evo.query.QueryBuilder.toSingleValueMap;

/**
 * Controller class that handles REST requests that create, modify, delete, and retrieve custom field domain definitions.
 * <p>
 * Custom field domain URIs follow the form {@code http://<host>:<port>/<context-path>/{v: v\d+}/custom-field-domains}
 * <p>
 * Supported HTTP methods:
 * <ul>
 *     <li>{@code POST} Create new custom field domain</li>
 *     <li>{@code GET} Retrieve all custom field domains</li>
 * </ul>
 * <p>
 * URI parameters:
 * <ul>
 *     <li>{id} - The ID of the custom field domain</li>
 * </ul>
 */
@Controller
@Path("/{v: v\\d+}/custom-field-domains")
public class CustomFieldDomainResource {

    /**
     * The injected service is held here; each request handler only delegates to it and then
     * decorates what it returns.
     */
    private final CustomFieldDomainService customFieldDomainService;
    private final RestLinkBuilder restLinkBuilder;

    /** Instantiate a new CustomFieldDomainResource.
     *
     * @param customFieldDomainService service for custom field domains.
     */
    public CustomFieldDomainResource(CustomFieldDomainService customFieldDomainService) {
        this.customFieldDomainService = customFieldDomainService;

        // The target method is named as a string, so renaming getCustomFieldDomain means updating
        // this literal too, or the self links stop matching that method.
        this.restLinkBuilder = new RestLinkBuilder(this.getClass(), "getCustomFieldDomain");
    }

    /** Retrieve all custom field domains.
     *
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a query result containing information about the custom field domains.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<CustomFieldDomainDto> getCustomFieldDomains(@Context UriInfo uriInfo) {

        // Every query parameter on the request feeds the query, each reduced to a single value per
        // key before the query is built.
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<CustomFieldDomainDto> result = customFieldDomainService.getCustomFieldDomains(query);

        // Self links are added here, after the service returns, so every returned domain carries a
        // link to its own GET URI.
        for (CustomFieldDomainDto cfd : result.getResults()) {
            cfd.addLink(restLinkBuilder.getLink(uriInfo, cfd.getId()));
        }

        return result;
    }

    /** Retrieve the custom field domain with the specified ID.
     *
     * @param id the ID of the custom field domain to retrieve.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the requested custom field domain.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public CustomFieldDomainDto getCustomFieldDomain(@PathParam("id") String id, @Context UriInfo uriInfo) {

        // A null result from the service means no such domain and becomes a not-found error below,
        // not an empty response body.
        CustomFieldDomainDto cfd = customFieldDomainService.getCustomFieldDomain(id);

        if (cfd == null) {
            throw new EntityNotFoundException("A custom field domain with the ID '" + id + "' was not found.");
        }

        cfd.addLink(restLinkBuilder.getLink(uriInfo, cfd.getId()));

        return cfd;
    }

    /** Create a new custom field domain.
     *
     * @param customFieldDomain the definition of the new custom field domain.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the newly created custom field domain definition, complete with assigned ID.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCustomFieldDomain(@Valid CustomFieldDomainDto customFieldDomain, @Context UriInfo uriInfo) {

        // @Valid skips a null body, so a request with no JSON would reach the service as null
        // without this explicit check.
        if (customFieldDomain == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }

        CustomFieldDomainDto newCustomFieldDomain = customFieldDomainService.createCustomFieldDomain(customFieldDomain);

        // The link is built from the returned object, not the request body, so it uses the ID
        // assigned during creation.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, newCustomFieldDomain.getId());
        newCustomFieldDomain.addLink(selfLinkDto);

        // The response is 201 Created, and its Location header is the same href as the self link.
        // URI.create throws if that href is not a valid URI.
        return Response.created(URI.create(selfLinkDto.getHref())).entity(newCustomFieldDomain).build();
    }

    /** Update the custom field domain with the specified ID.
     *
     * @param id the ID of the custom field domain to update.  This overrides the ID provided in the
     *           {@code customFieldDomain} parameter.
     * @param customFieldDomain the definition of the updated custom field domain.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the updated custom field domain.
     */
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CustomFieldDomainDto updateCustomFieldDomain(@PathParam("id") String id, @Valid CustomFieldDomainDto
            customFieldDomain, @Context UriInfo uriInfo) {

        if (customFieldDomain == null) {
            throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NULL_DEFINITION);
        }

        // The path ID must overwrite the body's ID before the service call; otherwise a body
        // naming a different ID would update that other domain.
        customFieldDomain.setId(id);

        CustomFieldDomainDto updatedCfd = customFieldDomainService.updateCustomFieldDomain(customFieldDomain);

        updatedCfd.addLink(restLinkBuilder.getLink(uriInfo, updatedCfd.getId()));

        return updatedCfd;
    }

    /** Delete the custom field domain with the specified ID.
     *
     * @param id the ID of the custom field domain to delete.
     */
    @DELETE
    @Path("/{id}")
    public void deleteCustomFieldDomain(@PathParam("id") String id) {

        // A void handler answers 204 No Content when the call returns normally. Any not-found
        // handling is left to the service.
        customFieldDomainService.deleteCustomFieldDomain(id);
    }
}
