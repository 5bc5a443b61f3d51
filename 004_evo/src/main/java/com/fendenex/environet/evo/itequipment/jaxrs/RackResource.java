/*
 * Serves racks over REST and also lists each rack's points and circuits as nested collections.
 * Rack listing, CSV export, bulk delete and dashboard copy build a Query from the request's query
 * parameters. Single-rack reads, updates and deletes first check that the rack exists, through
 * getRackById or rackExists. Three RestLinkBuilder instances add links: racks link to getRack in
 * this class, while nested points and circuits link to the single-resource methods of
 * PointResource and CircuitResource. JSON and CSV variants share paths and are chosen by media
 * type.
 */
package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.CircuitResource;
import com.fendenex.environet.evo.facilities.jaxrs.PointResource;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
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
 * The first segment must be "v" plus digits, as in /v2/racks; the nested point, circuit and
 * dashboard paths all hang off /{rack-id}.
 */
@Controller
@Path("/{v: v\\d+}/racks")
public class RackResource {

    /**
     * The three services are set once by the constructor. Point and circuit lookups go to their
     * own services even though their URLs sit under a rack.
     */
    private final RackService rackService;
    private final PointService pointService;
    private final CircuitService circuitService;
    
    
    // *************************************************************************
    // FIELDS

    private final   RestLinkBuilder restLinkBuilder = new RestLinkBuilder( RackResource.class, "getRack" );
    /**
     * These builders aim at other resource classes. So a point listed under /v1/racks/7/points
     * carries a link to its own URL, as built for PointResource.getPoint, not a URL under this
     * path.
     */
    private final   RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder( PointResource.class, "getPoint" );
    private final   RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder( CircuitResource.class, "getCircuit" );
    
    
    // *************************************************************************
    // ENDPOINTS: Rack

        // **********************************************************************
        // METHODS: Rack - GET

        @GET
        @Produces({ MediaType.APPLICATION_JSON })
        public QueryResult<RackDto> getRacks( @QueryParam( value="metrics" ) String metrics, @Context UriInfo uriInfo )
        {
            // Built from the single-value parameter map, as in getRacksAsCsv, so the same URL
            // selects the same racks in both formats. Each result then gets a self link.
            Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
            QueryResult<RackDto> queryResult = rackService.getRacks( query );
            for( RackDto rackDto : queryResult.getResults() )
                rackDto.addLink( restLinkBuilder.getLink( uriInfo, rackDto.getId() ) );
            
            return queryResult;
        }

        /**
         * Chosen over getRacks when the client accepts text/csv. It returns a Response so that
         * Content-Disposition can name the download after the CSV_FILENAME_RACKS message plus
         * ".csv".
         */
        @GET
        @Produces({ "text/csv" })
        public Response getRacksAsCsv( @Context UriInfo uriInfo ) throws IOException
        {
            Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
            String csv = rackService.exportToCsv( query );
            
            String filename = LocaleService.formatMessage( MessageKeys.CSV_FILENAME_RACKS ) + ".csv";
            
            return Response.ok( csv ).header( "Content-Disposition", "attachment; filename=" + filename ).build();
        }
    
    
        // **********************************************************************
        // METHODS: Rack - POST

        @POST
        @Consumes({ MediaType.APPLICATION_JSON })
        @Produces({ MediaType.APPLICATION_JSON })
        public Response createRack( @Valid RackDto rack, @Context UriInfo uriInfo )
        {
            // @Valid runs bean validation on a body that is present. A missing body arrives as
            // null and is rejected here before the service is called.
            if( rack == null )
                throw new InvalidParameterException( MessageKeys.RACK_NULL_DEFINITION );
            
            RackDto createdRack = rackService.createRack( rack );

            LinkDto selfLinkDto;
            selfLinkDto = restLinkBuilder.getLink( uriInfo, createdRack.getId() );

            createdRack.addLink( selfLinkDto );

            // Answers 201 with a Location header equal to the href of the self link added to the
            // body. Both come from the id the service returned.
            return Response.created( URI.create( selfLinkDto.getHref() ) ).entity( createdRack ).build();
        }
    
        /**
         * The whole body is read as one CSV string. updateExisting is true unless the request says
         * otherwise; for example, ?updateExisting=false passes false to importFromCsv.
         */
        @POST
        @Consumes({ "text/csv" })
        @Produces({ MediaType.APPLICATION_JSON })
        public BatchResultDto createRacksFromCsv( String csv, @QueryParam( value="updateExisting" ) @DefaultValue( "true" ) boolean updateExisting ) throws IOException
        {
            if( csv == null )
                throw new InvalidParameterException( MessageKeys.RACK_NULL_CSV );
            
            BatchResultDto result = rackService.importFromCsv( csv, updateExisting );
            
            return result;
        }


        // **********************************************************************
        // METHODS: Rack - GET: Single Resource

        @GET
        @Path( "/{rack-id}" )
        @Produces({ MediaType.APPLICATION_JSON })
        public RackDto getRack( @PathParam( value="rack-id" ) String rackId,
                                @QueryParam( value="metrics" ) String metrics, 
                                @Context UriInfo uriInfo )
        {
            // A null result for the path id becomes EntityNotFoundException naming that id; a
            // found rack gets its self link.
            RackDto rack = rackService.getRackById( rackId );
            
            if( rack == null )
                throw new EntityNotFoundException( "A rack with the ID '" + rackId + "' was not found." );
            
            rack.addLink( restLinkBuilder.getLink( uriInfo, rack.getId() ) );
            
            return rack;
        }
    

        // **********************************************************************
        // METHODS: Rack - PUT

        @PUT
        @Path( "/{rack-id}" )
        @Consumes({ MediaType.APPLICATION_JSON })
        @Produces({ MediaType.APPLICATION_JSON })
        public RackDto updateRack( @PathParam( value="rack-id" ) String rackId, @Valid RackDto rack, @Context UriInfo uriInfo )
        {
            // The checks run in a fixed order: rackExists first, then a present body, then
            // matching ids. So an unknown id raises EntityNotFoundException whatever the body
            // holds.
            if( !rackService.rackExists( rackId ) )
                throw new EntityNotFoundException( "A rack with the ID '" + rackId + "' was not found." );

            if( rack == null )
                throw new InvalidParameterException( MessageKeys.RACK_NULL_DEFINITION );

            // A body id that is null or differs from the path fails with
            // GENERAL_ENTITY_URL_ID_MISMATCH. For example, path "r1" with body id "r2" is
            // rejected.
            if( !rackId.equals( rack.getId() ) )
                throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );


            RackDto updatedRack = rackService.updateRack( rack );
            updatedRack.addLink( restLinkBuilder.getLink( uriInfo, updatedRack.getId() ) );

            return updatedRack;
        }


        // **********************************************************************
        // METHODS: Rack - DELETE: Multiple Racks

        @DELETE
        @Produces({ MediaType.APPLICATION_JSON })
        public BatchResultDto deleteRacks( @Context UriInfo uriInfo )
        {
            // Uses the NoPaging builder variant, unlike the listings; the BatchResultDto from
            // deleteRacks is returned unchanged.
            Query query = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            BatchResultDto result = rackService.deleteRacks( query );
            
            return result;
        }

        
        // **********************************************************************
        // METHODS: Rack - DELETE: Single Resource

        @DELETE
        @Path( "/{rack-id}" )
        public void deleteRack( @PathParam( value="rack-id" ) String rackId )
        {
            // rackExists is checked first so that an unknown id ends in EntityNotFoundException
            // instead of reaching deleteRack. The void return gives 204 No Content on success.
            if( !rackService.rackExists( rackId ) )
                throw new EntityNotFoundException( "A rack with the ID '" + rackId + "' was not found." );
            
            rackService.deleteRack( rackId );
        }
    

        // **********************************************************************
        // METHODS: Rack - Copy Dashboard
    
        @PUT
        @Path( "/{rack-id}/dashboard" )
        @Produces({ MediaType.APPLICATION_JSON })
        public BatchResultDto copyRackDashboard( @PathParam( value="rack-id" ) String sourceRackId, @Context UriInfo uriInfo )
        {
            // The path id names the source rack. The query from the request parameters, built with
            // the NoPaging variant as for bulk delete, goes to copyRackDashboard along with that
            // id, and its BatchResultDto is returned unchanged.
            Query query = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            BatchResultDto result = rackService.copyRackDashboard( query, sourceRackId );
            
            return result;
        }


    // *************************************************************************
    // ENDPOINTS: Point

    @GET
    @Path( "/{rack-id}/points" )
    @Produces({ MediaType.APPLICATION_JSON })
    public QueryResult<PointDto> getPoints( @PathParam( "rack-id" ) String rackId, @Context UriInfo uriInfo )
    {
        // The path rack id and a Query built from the request parameters both go to
        // getPointsByRackId. Each returned point then gets a link from pointRestLinkBuilder.
        Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
        QueryResult<PointDto> queryResult = pointService.getPointsByRackId( rackId, query );
            
        for( PointDto pointDto : queryResult.getResults() )
            pointDto.addLink( pointRestLinkBuilder.getLink( uriInfo, pointDto.getId() ) );
            
        return queryResult;
    }


    // *************************************************************************
    // ENDPOINTS: Circuit

    @GET
    @Path("/{rack-id}/circuits")
    @Produces({ MediaType.APPLICATION_JSON })
    public QueryResult<CircuitDto> getCircuits( @PathParam( "rack-id" ) String rackId, @Context UriInfo uriInfo )
    {
        // Mirrors getPoints: getCircuitsByRackId receives the path rack id and the Query, and each
        // circuit gets a link from circuitRestLinkBuilder.
        Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
        QueryResult<CircuitDto> queryResult = circuitService.getCircuitsByRackId( rackId, query );
            
        for( CircuitDto circuitDto : queryResult.getResults() )
            circuitDto.addLink( circuitRestLinkBuilder.getLink( uriInfo, circuitDto.getId() ) );
            
        return queryResult;
    }

        
    // *************************************************************************
    // CONSTRUCTOR

    public RackResource( RackService rackService, PointService pointService, CircuitService circuitService )
    {
        this.rackService = rackService;
        this.pointService = pointService;
        this.circuitService = circuitService;
    }

}
