/*
 * Manages LDAP user prototypes at a versioned path such as /v1/ldap-user-prototypes, addressing
 * single prototypes by prototype name and collections by query parameters. Every handler delegates
 * the actual work to LdapUserPrototypeService. The resource itself checks for missing bodies,
 * turns query strings into Query objects and attaches self links. Collection reads use a paged
 * query, while the collection update and delete build their Query without paging. The one shared
 * RestLinkBuilder targets getLdapUserPrototype, so every self link added here points at the
 * single-item GET.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.admin.svc.LdapUserPrototypeService;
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

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST Services for managing LDAP User Prototypes.
 *
 */

@Controller
@Path("/{v: v\\d+}/ldap-user-prototypes")
@RequiredArgsConstructor
public class LdapUserPrototypeResource {

    private final LdapUserPrototypeService ldapUserPrototypeService;
    /**
     * Because it is initialized inline, Lombok leaves it out of the generated constructor. It is
     * bound to the getLdapUserPrototype method, so passing a name such as "admins" to getLink
     * produces a link to the GET for that prototype.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getLdapUserPrototype");

    /**
     * Retrieve a collection of LDAP User Prototypes.
     *
     * @return collection of LDAP User Prototypes
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(@Context UriInfo uriInfo) {
        // Query parameters are collapsed to one value per name before QueryBuilder reads them;
        // this variant keeps paging, unlike the batch update and delete.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<LdapUserPrototypeDto> queryResult = ldapUserPrototypeService.getLdapUserPrototypes(query);

        // Each returned DTO gets its own self link keyed by its prototype name, letting clients
        // follow it to the single-item GET.
        for (LdapUserPrototypeDto ldapUserPrototypeDto : queryResult.getResults()) {
            ldapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName()));
        }

        return queryResult;
    }

    /**
     * Retrieve an LDAP User Prototype
     *
     * @return LdapUserPrototypeDto
     */
    @GET
    @Path("/{prototype-name}")
    @Produces({MediaType.APPLICATION_JSON})
    public LdapUserPrototypeDto getLdapUserPrototype(@PathParam("prototype-name") String prototypeName, @Context UriInfo uriInfo) {
        //If the result does not exist (a null result was returned), throw an EntityNotFoundException
        LdapUserPrototypeDto ldapUserPrototypeDto = ldapUserPrototypeService.getLdapUserPrototype(prototypeName);
        if (ldapUserPrototypeDto == null) {
            throw new EntityNotFoundException(
                    "A prototype with the prototype name '" + prototypeName + "' was not found."
            );
        }

        // The link uses the name held in the returned DTO rather than the raw path segment.
        ldapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName()));
        return ldapUserPrototypeDto;
    }

    /**
     * Update an LDAP User Prototype.
     */
    @PUT
    @Path("/{prototype-name}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public LdapUserPrototypeDto updateLdapUserPrototype(
            @PathParam("prototype-name") String prototypeName,
            LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo
    ) {
        // A missing JSON body arrives as null; rejecting it here keeps null away from the service
        // and reports a message key instead.
        if (ldapUserPrototypeDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }

        // The link is built from the name in the service's result, not from the path segment, so
        // it follows the returned name if the two differ.
        ldapUserPrototypeDto = ldapUserPrototypeService.updateLdapUserPrototype(prototypeName, ldapUserPrototypeDto);
        ldapUserPrototypeDto.addLink(restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName()));

        return ldapUserPrototypeDto;
    }

    /**
     * Update the LDAP User Prototypes.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto updateUserPrototypes(LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo) {
        if (ldapUserPrototypeDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }

        // This PUT is matched at the collection path, unlike the single-item PUT, so the query
        // string selects which prototypes receive the body's values. No paging is applied, and the
        // service's outcome is returned as a BatchResultDto.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return ldapUserPrototypeService.updateLdapUserPrototypes(ldapUserPrototypeDto, query);
    }

    /**
     * Create an LDAP User Prototype.
     *
     * @returns the created LdapUserPrototypeDto Entity
     */

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto, @Context UriInfo uriInfo) {
        if (ldapUserPrototypeDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_USER_PROTOTYPE_NULL_DEFINITION);
        }

        ldapUserPrototypeDto = ldapUserPrototypeService.createLdapUserPrototype(ldapUserPrototypeDto);
        // The self link is built once and used twice: as a link in the body and, through its href,
        // as the Location header of the 201 Created response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, ldapUserPrototypeDto.getPrototypeName());
        ldapUserPrototypeDto.addLink(selfLinkDto);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(ldapUserPrototypeDto).build();
    }

    /**
     * Delete a collection of LDAP User Prototypes.
     *
     * @return batch results
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public BatchResultDto deleteLdapUserPrototypes(@Context UriInfo uriInfo) {
        // The query is built without paging, and the service's outcome is returned as a
        // BatchResultDto.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return ldapUserPrototypeService.deleteLdapUserPrototypes(query);
    }

    /**
     * Delete an LDAP User Prototype
     */
    @DELETE
    @Path("/{prototype-name}")
    public void deleteLdapUserPrototype(@PathParam("prototype-name") String prototypeName) {
        // Because this resource method is void, JAX-RS answers 204 No Content when the service
        // returns without throwing.
        ldapUserPrototypeService.deleteLdapUserPrototype(prototypeName);
    }
}
