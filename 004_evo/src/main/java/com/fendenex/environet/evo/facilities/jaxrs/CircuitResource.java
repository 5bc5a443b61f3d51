/*
 * Exposes circuits over REST under a version segment such as /v1/circuits and leaves storage work
 * to CircuitService. Listing, CSV export, batch update and batch delete turn the request's query
 * parameters into a Query: the listings use the paged builder, and the batch methods use the
 * NoPaging one. Each CircuitDto handed back, single or listed, first gets a self link that
 * restLinkBuilder builds for the getCircuit endpoint. Single reads and updates turn a null service
 * result into EntityNotFoundException, and each body-taking method rejects a null body with
 * InvalidParameterException.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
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

@Controller
@Path("/{v: v\\d+}/circuits")
public class CircuitResource {

    private final CircuitService circuitService;
    /**
     * Name of the method that self links point at; the link builder below is constructed from it.
     */
    public static final String SELF_LINK_METHOD = "getCircuit";
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), SELF_LINK_METHOD);


    /**
     * Shares the collection path with getCircuits. JAX-RS picks this method when the request
     * accepts text/csv and getCircuits when it accepts JSON.
     */
    @GET
    @Produces("text/csv")
    public Response getCircuitsAsCsv(@Context UriInfo uriInfo) throws IOException {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()) );
        String entity = circuitService.exportToCsv(query);
        // The download name is a localized message with .csv appended.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_CIRCUITS) + ".csv";
        return Response.ok(entity).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<CircuitDto> getCircuits(@Context UriInfo uriInfo) {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<CircuitDto> queryResult = circuitService.getCircuits(query);

        // Links are added per result after the query, so each listed circuit carries a link to its
        // own getCircuit URL.
        for (CircuitDto circuitDto : queryResult.getResults()) {
            circuitDto.addLink(restLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }

        return queryResult;
    }


    @GET
    @Path("/{circuit-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public CircuitDto getCircuit(@PathParam("circuit-id") String circuitId, @Context UriInfo uriInfo) {
        CircuitDto circuitDto = circuitService.getCircuit(circuitId);
        if (circuitDto != null) {
            circuitDto.addLink(restLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }
        else {
            throw new EntityNotFoundException("A circuit with the id '" + circuitId + "' was not found.");
        }
        return circuitDto;
    }


    @PUT
    @Path("/{circuit-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public CircuitDto updateCircuit(@PathParam("circuit-id") String circuitId, @Valid CircuitDto d, @Context UriInfo uriInfo) {
        // The null check must come first because the id comparison below dereferences d. A PUT to
        // /v1/circuits/42 whose body id is 43 fails with GENERAL_ENTITY_URL_ID_MISMATCH before the
        // service is called. A body with no id fails the same way.
        if (d == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }
        else if (!circuitId.equals(d.getId())) {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // A null result from the service is reported with EntityNotFoundException naming the URL
        // id.
        CircuitDto circuitDto = circuitService.updateCircuit(d);
        if (circuitDto != null) {
            circuitDto.addLink(restLinkBuilder.getLink(uriInfo, circuitDto.getId()));
        }
        else {
            throw new EntityNotFoundException("A circuit with the id '" + circuitId + "' was not found.");
        }
        return circuitDto;
    }


    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateCircuits(@Valid CircuitDto c, @Context UriInfo uriInfo) {
        if (c == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }

        // The body c and the query from the request parameters go to the service together, and the
        // service returns a BatchResultDto. Unlike the listings, this query is built without
        // paging.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return circuitService.updateCircuits(c, query);
    }


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createCircuit(@Valid CircuitDto c, @Context UriInfo uriInfo) {
        if (c == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_DEFINITION);
        }

        CircuitDto circuitDto = circuitService.createCircuit(c);

        // The id for the self link comes from the DTO the service returns, not from the request
        // body. The link's href also becomes the Location header of the 201 Created response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, circuitDto.getId());
        circuitDto.addLink(selfLinkDto);

        return Response.created(URI.create(selfLinkDto.getHref())).entity(circuitDto).build();
    }


    @POST
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createCircuitsFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting) throws IOException {

        if (csv == null) {
            throw new InvalidParameterException(MessageKeys.CIRCUIT_NULL_CSV);
        }

        BatchResultDto results = circuitService.importFromCsv(csv, updateExisting);


        return results;
    }


    @DELETE
    @Path("/{circuit-id}")
    public void deleteCircuit(@PathParam("circuit-id") String circuitId) {
        circuitService.deleteCircuit(circuitId);
    }


    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteCircuits(@Context UriInfo uriInfo) {
        // The query is built without paging, as in updateCircuits, and the service's
        // BatchResultDto is returned as JSON.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        return circuitService.deleteCircuits(query);
    }


    /**
     * Spring supplies the service through this constructor, which is the only place the final
     * field is set.
     */
    public CircuitResource(CircuitService circuitService) {
        this.circuitService = circuitService;
    }
}
