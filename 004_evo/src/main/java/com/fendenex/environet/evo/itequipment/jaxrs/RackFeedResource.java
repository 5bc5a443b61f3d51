/*
 * Serves rack feeds as thin JSON wrappers over RackFeedService. Listing builds a Query from the
 * request's query parameters. Create and update pass a validated body through after a null check,
 * and delete hands the path id straight to the service. No self links are added, and create
 * returns the DTO itself rather than a 201 response with a Location header.
 */
package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.itequipment.svc.RackFeedService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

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

/**
 * Matches paths such as /v1/rack-feeds; the version segment is captured by the template, but no
 * method here reads it.
 */
@Controller
@Path("/{v: v\\d+}/rack-feeds")
public class RackFeedResource {

    /**
     * Injected once through the constructor; each endpoint delegates to it.
     */
    private final RackFeedService rackFeedService;
    

    // *************************************************************************
    // ENDPOINTS

        // **********************************************************************
        // METHODS: Rack Feed - GET

        @GET
        @Produces({ MediaType.APPLICATION_JSON })
        public QueryResult<RackFeedDto> getRackFeeds( @Context UriInfo uriInfo )
        {
            // The query parameters are collapsed to a single-value map first. The service's result
            // is returned as is, with no links added.
            Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
            QueryResult<RackFeedDto> queryResult = rackFeedService.getFeeds( query );
            
            return queryResult;

        }


    
        // **********************************************************************
        // METHODS: Rack Feed - POST

        @POST
        @Consumes({ MediaType.APPLICATION_JSON })
        @Produces({ MediaType.APPLICATION_JSON })
        public RackFeedDto createRackFeed( @Valid RackFeedDto template )
        {
            // @Valid runs bean validation on a body that is present. A missing body arrives as
            // null and is rejected here with RACK_FEED_NULL_DEFINITION.
            if( template == null )
                throw new InvalidParameterException( MessageKeys.RACK_FEED_NULL_DEFINITION );

            return rackFeedService.createFeed( template );
        }


        // **********************************************************************
        // METHODS: Rack Feed - PUT

        @PUT
        @Path( "/{rack-feed-id}" )
        @Produces({ MediaType.APPLICATION_JSON })
        public RackFeedDto updateRackFeed( @PathParam( value="rack-feed-id" ) String rackFeedId, @Valid RackFeedDto template )
        {
            // Same null rule as create; only the body is passed to updateFeed, and its result is
            // returned.
            if( template == null )
                throw new InvalidParameterException( MessageKeys.RACK_FEED_NULL_DEFINITION );

            return rackFeedService.updateFeed( template );
        }


        // **********************************************************************
        // METHODS: Rack Feed - DELETE: Single Resource

        @DELETE
        @Path( "/{rack-feed-id}" )
        public void deleteRackFeed( @PathParam( value="rack-feed-id" ) String rackFeedId )
        {
            // The raw path id goes straight to deleteFeed; the void return gives 204 No Content on
            // success.
            rackFeedService.deleteFeed( rackFeedId );
        }

    // *************************************************************************
    // CONSTRUCTOR

    public RackFeedResource( RackFeedService rackFeedService )
    {
        this.rackFeedService = rackFeedService;
    }

}
