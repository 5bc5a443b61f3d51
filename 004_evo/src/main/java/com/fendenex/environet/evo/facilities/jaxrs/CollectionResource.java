package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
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
 * Defines the various REST service endpoints for Collections.
 */
@Controller
@Path("/{v: v\\d+}/collections")
public class CollectionResource {

    private final CollectionService collectionService;
    /**
     * This resource returns Points, so their links go to PointResource.getPoint rather than to
     * this class.
     */
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");


    /**
     * Create a new Collection. Not implemented.
     *
     * @return A 501 Not Implemented response.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCollection() {
        // The collection create, read, update and delete endpoints answer 501 with a text/plain
        // body, overriding the declared JSON type.
        return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }

    /**
     * Retrieve a single Collection. Not implemented.
     *
     * @return A 501 Not Implemented response.
     */
    @GET
    @Path("/{collection-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCollection() {
        return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }

    /**
     * Update an existing Collection. Not implemented.
     *
     * @param uriInfo JAX-RS context object containing the HTTP request data.
     * @return A 501 Not Implemented response.
     */
    @PUT
    @Path("/{collection-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCollection(@Context UriInfo uriInfo) {
        return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();

    }

    /**
     * Delete an existing Collection. Not implemented.
     *
     * @return A 501 Not Implemented response.
     */
    @DELETE
    @Path("/{collection-id}")
    public Response deleteCollection() {
        return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
    }


    /**
     * Add the input point associations given in a Collection DTO to an existing Collection.
     *
     * @param sourceCollectionId The Collection's database ID; must match the ID in the DTO.
     * @param collectionDto      The Collection DTO holding the associations to add.
     * @param uriInfo            JAX-RS context object containing the HTTP request data.
     */
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{collection-id}")
    public void addInputPointAssociations(@PathParam("collection-id") String sourceCollectionId, CollectionDto collectionDto, @Context UriInfo uriInfo) {
        // Existence is checked before the body, so an unknown ID reports not-found even when the
        // body is missing.
        if (!collectionService.collectionExists(sourceCollectionId)) {
            throw new EntityNotFoundException("A collection with the ID '" + sourceCollectionId + "' was not found.");
        } else if (collectionDto == null) {
            throw new InvalidParameterException(MessageKeys.COLLECTION_NULL_DEFINITION);
        }

        // The URL ID must equal the DTO's ID. A DTO with no ID fails here rather than throwing,
        // since the path ID is never null.
        if (!sourceCollectionId.equals(collectionDto.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }
        collectionService.addInputPointAssociations(collectionDto);
    }

    /**
     * Execute a formula test against a Collection.
     *
     * @param collectionId           The ID of the Collection.
     * @param formula                The formula to test.
     * @param type                   The point type of the result.
     * @param pointPrecisionOverride The point precision override values.
     * @return A {@link FormulaTestResultDto} object (can be sent to the caller).
     */
    @GET
    @Path("/{collection-id}/test-formula")
    @Produces(MediaType.APPLICATION_JSON)
    public FormulaTestResultDto testCollectionFormula(@PathParam("collection-id") String collectionId, @QueryParam("formula") String formula, @QueryParam("type") PointType type, @QueryParam("precision") Integer pointPrecisionOverride) {
        // Absent query parameters arrive as null. Precision is an Integer so that "no override"
        // stays distinct from zero. No existence check runs here; the collection ID goes straight
        // to the service.
        return collectionService.testCollectionFormula(collectionId, formula, type, pointPrecisionOverride);
    }

    /**
     * Return a list of the input and output Points of the Collection.
     *
     * @param collectionId The ID of the Collection for which to retrieve the Points.
     * @param uriInfo      JAX-RS context object containing the HTTP request data.
     * @return A list of input and output Points.
     */
    @GET
    @Path("/{collection-id}/points")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getInputsAndOutputs(@PathParam("collection-id") String collectionId, @Context UriInfo uriInfo) {

        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Unlike getInputPoints, this skips the existence check and leaves an unknown ID to the
        // service.
        QueryResult<PointDto> queryResult = collectionService.getInputAndOutputPoints(collectionId, query);

        for (PointDto pointDto : queryResult.getResults()) {
            pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }

        return queryResult;
    }

    /**
     * Return a list of the input Points associated to this Collection. This returns ONLY the input Points, not the output Points.
     *
     * @param collectionId The ID of the Collection for which to retrieve the associated Input Points.
     * @param uriInfo      JAX-RS context object containing the HTTP request data.
     * @return A list of input Points.
     */
    @GET
    @Path("/{collection-id}/input-points")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getInputPoints(@PathParam("collection-id") String collectionId, @Context UriInfo uriInfo) {
        QueryResult<PointDto> queryResult;

        // The check runs before the query is built, so an unknown collection fails with not-found
        // before any point lookup.
        if (!collectionService.collectionExists(collectionId)) throw new EntityNotFoundException("A collection with the ID '" + collectionId + "' was not found.");

        Query inputPointQuery = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        queryResult = collectionService.getInputPoints(collectionId, inputPointQuery);

        for (PointDto inputPointDto : queryResult.getResults())
            inputPointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, inputPointDto.getId()));

        return queryResult;
    }

    /**
     * Remove the input point associations matching the query from the collection.
     *
     * @param collectionId The ID of the Collection for which to remove associated Input Points.
     * @param uriInfo      The HTTP query parameters.
     * @return A {@link BatchResultDto} object with the result of the removal.
     */
    @DELETE
    @Path("/{collection-id}/input-points")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto removeInputPointAssociations(@PathParam("collection-id") String collectionId, @Context UriInfo uriInfo) {
        // This uses the no-paging builder, like the other bulk operations here. There is no
        // existence check, so an unknown collection ID is left to the service.
        Query inputPointQuery = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return collectionService.removeInputPointAssociations(collectionId, inputPointQuery);
    }

    /**
     * Remove an individual input point association from the collection.
     *
     * @param collectionId The ID of the Collection.
     * @param inputPointId The ID of the input point to disassociate from the Collection.
     */
    @DELETE
    @Path("/{collection-id}/input-points/{input-point-id}")
    public void removeInputPointAssociation(@PathParam("collection-id") String collectionId, @PathParam("input-point-id") String inputPointId) {
        // Both IDs go to the service unchecked, so a missing collection or association is handled
        // there.
        collectionService.removeInputPointAssociation(collectionId, inputPointId);
    }

    public CollectionResource(CollectionService collectionService) {
        this.collectionService = collectionService;
    }
}
