/*
 * Serves assets over REST by turning each HTTP call into an AssetService call and adding self
 * links to the DTOs that come back. Listing, CSV export and bulk delete build a Query from the
 * request's query parameters. Single-asset reads, updates and deletes look the asset up first, so
 * an unknown id fails before any write. JSON and CSV variants share a path and are told apart by
 * their media types, and one RestLinkBuilder aimed at getAsset produces every self link.
 */
package com.fendenex.environet.evo.itequipment.jaxrs;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.svc.AssetService;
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
 * The first path segment must be "v" followed by one or more digits, so /v1/assets and /v12/assets
 * both reach this class.
 */
@Controller
@Path("/{v: v\\d+}/assets")
public class AssetResource {

    /**
     * Set once by the constructor, which Spring calls when it creates this controller; every
     * endpoint delegates to it.
     */
    private final AssetService assetService;
    
    
    // *************************************************************************
    // FIELDS

    private final   RestLinkBuilder restLinkBuilder = new RestLinkBuilder( getClass(), "getAsset" );
    
    
    // *************************************************************************
    // ENDPOINTS

        // **********************************************************************
        // METHODS: AssetDto - GET

        @GET
        @Produces({ MediaType.APPLICATION_JSON })
        public QueryResult<AssetDto> getAssets( @Context UriInfo uriInfo )
        {
            // The query parameters are collapsed to a single-value map before the Query is built.
            // getAssetsAsCsv builds its Query the same way, so one URL selects the same assets in
            // both formats.
            Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
            QueryResult<AssetDto> queryResult = assetService.getAssets( query );
            // Each result gets a self link built from this request's UriInfo and the asset's id.
            for( AssetDto assetDto : queryResult.getResults() )
                assetDto.addLink( restLinkBuilder.getLink( uriInfo, assetDto.getId() ) );
            
            return queryResult;
        }

        /**
         * Shares its path with getAssets; JAX-RS picks this method when the client accepts
         * text/csv. It returns a raw Response so that a download header can be set.
         */
        @GET
        @Produces({ "text/csv" })
        public Response getAssetsAsCsv( @Context UriInfo uriInfo ) throws IOException
        {
            Query query = QueryBuilder.buildFromRequestParameters( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            
            String csv = assetService.exportToCsv( query );
            
            // The download name is the formatted CSV_FILENAME_ASSETS message with ".csv" appended.
            // The "attachment" disposition asks the browser to save the body as a file.
            String filename = LocaleService.formatMessage( MessageKeys.CSV_FILENAME_ASSETS ) + ".csv";
            
            return Response.ok( csv ).header( "Content-Disposition", "attachment; filename=" + filename ).build();
        }


        // **********************************************************************
        // METHODS: AssetDto - POST

        @POST
        @Consumes({ MediaType.APPLICATION_JSON })
        @Produces({ MediaType.APPLICATION_JSON })
        public Response createAsset( AssetDto asset, @Context UriInfo uriInfo )
        {
            // A missing JSON body arrives as null and is rejected before the service sees it.
            if( asset == null )
                throw new InvalidParameterException( MessageKeys.ASSET_NULL_DEFINITION );
            
            AssetDto createdAsset = assetService.createAsset( asset );

            LinkDto selfLinkDto;
            selfLinkDto = restLinkBuilder.getLink( uriInfo, createdAsset.getId() );

            createdAsset.addLink( selfLinkDto );

            // Response.created answers 201 with a Location header. The header uses the same href
            // as the self link in the body, built from the id the service returned.
            return Response.created( URI.create( selfLinkDto.getHref() ) ).entity( createdAsset ).build();
        }

        /**
         * Bulk import reads the whole body as one CSV string. updateExisting is true when the
         * parameter is absent; ?updateExisting=false passes false to importFromCsv.
         */
        @POST
        @Consumes({ "text/csv" })
        @Produces({ MediaType.APPLICATION_JSON })
        public BatchResultDto createAssetsFromCsv( String csv, @QueryParam( value="updateExisting" ) @DefaultValue( "true" ) boolean updateExisting ) throws IOException
        {
            if( csv == null )
                throw new InvalidParameterException( MessageKeys.ASSET_NULL_CSV );
            
            BatchResultDto result = assetService.importFromCsv( csv, updateExisting );
            
            return result;
        }


        // **********************************************************************
        // METHODS: AssetDto - GET: Single Resource

        @GET
        @Path( "/{asset-id}" )
        @Produces({ MediaType.APPLICATION_JSON })
        public AssetDto getAsset( @PathParam( value="asset-id" ) String assetId, @Context UriInfo uriInfo )
        {
            // A null result for the path id becomes EntityNotFoundException naming that id.
            AssetDto asset = assetService.getAsset( assetId );

            if( asset == null )
                throw new EntityNotFoundException( "A asset with the ID '" + assetId + "' was not found." );

            asset.addLink( restLinkBuilder.getLink( uriInfo, asset.getId() ) );
            
            return asset;
        }
    

        // **********************************************************************
        // METHODS: AssetDto - PUT

        @PUT
        @Path( "/{asset-id}" )
        @Consumes({ MediaType.APPLICATION_JSON })
        @Produces({ MediaType.APPLICATION_JSON })
        public AssetDto updateAsset( @PathParam( value="asset-id" ) String assetId, AssetDto asset, @Context UriInfo uriInfo )
        {
            // The checks run in a fixed order: the asset must exist, then the body must be
            // present, then the ids must match. So a PUT to an unknown id reports ASSET_NOT_FOUND
            // even when the body is also missing.
            AssetDto existingAsset = assetService.getAsset( assetId );

            if( existingAsset == null )
                throw new InvalidParameterException( MessageKeys.ASSET_NOT_FOUND, assetId );
                

            if( asset == null )
                throw new InvalidParameterException( MessageKeys.ASSET_NULL_DEFINITION );

            // A body whose id is null or differs from the path fails here, because equals returns
            // false for both. For example, PUT /v1/assets/42 with body id "43" gets
            // GENERAL_ENTITY_URL_ID_MISMATCH.
            if( !assetId.equals( asset.getId() ) )
                throw new InvalidParameterException( MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH );


            AssetDto updatedAsset = assetService.updateAsset( asset );
            updatedAsset.addLink( restLinkBuilder.getLink( uriInfo, updatedAsset.getId() ) );

            return updatedAsset;
        }


        // **********************************************************************
        // METHODS: AssetDto - DELETE: Multiple Assets

        @DELETE
        @Produces({ MediaType.APPLICATION_JSON })
        public BatchResultDto deleteAssets( @Context UriInfo uriInfo )
        {
            // Uses the NoPaging builder variant rather than the one the listings use; the
            // service's BatchResultDto is returned unchanged.
            Query query = QueryBuilder.buildFromRequestParametersNoPaging( QueryBuilder.toSingleValueMap( uriInfo.getQueryParameters() ) );
            BatchResultDto result = assetService.deleteAssets( query );
            
            return result;
        }

        
        // **********************************************************************
        // METHODS: Asset - DELETE: Single Resource

        @DELETE
        @Path( "/{asset-id}" )
        public void deleteAsset( @PathParam( value="asset-id" ) String assetId )
        {
            // Looked up first so that an unknown id ends in EntityNotFoundException instead of
            // reaching deleteAsset. The void return gives 204 No Content on success.
            AssetDto asset = assetService.getAsset( assetId );
                
            if( asset == null )
                throw new EntityNotFoundException( "A asset with the ID '" + assetId + "' was not found." );
            
            assetService.deleteAsset( assetId );
        }
    

    // *************************************************************************
    // CONSTRUCTOR

    public AssetResource( AssetService assetService )
    {
        this.assetService = assetService;
    }

}
