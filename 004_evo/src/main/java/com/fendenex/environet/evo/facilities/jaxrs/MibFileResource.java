/*
 * Lists and imports MIB files as station file DTOs under a versioned mib-files path. Both
 * operations pass through to the MIB file service. Listing turns the request's query parameters
 * into a Query, and importing returns whatever DTO the service gives back.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.svc.MibFileService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for managing MIB files
 *
 */
@Controller
@Path("/{v: v\\d+}/mib-files")
public class MibFileResource {

	private final MibFileService mibFileService;

	@GET
	@Produces("application/json")
	public QueryResult<StationFileDto> getMibFiles(@Context UriInfo uriInfo) {
		// Reduces the query parameters to one value per name, then builds a paged Query from them.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);

		// Returned as the service produces it, with no links added.
		return mibFileService.getMibFiles(query);
	}

	/**
	 * Imports a single MIB file
	 *
	 * @param mibFile the MIB file to import
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response importMib(StationFileDto mibFile, @Context UriInfo uriInfo) throws IOException {
		// The parameter is replaced by the service's result, and that result becomes the 202
		// Accepted entity; the body is not checked for null here.
		mibFile = this.mibFileService.importMib(mibFile);
		return Response.accepted(mibFile).build();
	}

	public MibFileResource(MibFileService mibFileService) {
		this.mibFileService = mibFileService;
	}

}
