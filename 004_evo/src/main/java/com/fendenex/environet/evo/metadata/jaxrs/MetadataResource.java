package com.fendenex.environet.evo.metadata.jaxrs;

import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DevicesMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.PointsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportletsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemUnitsDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.TenantsMetadataDto;
import com.fendenex.environet.evo.metadata.svc.MetadataService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * EVO metadata end point.
 */
@Controller
@Path("/{v: v\\d+}/meta")
public class MetadataResource {
	/**
	 * Every path sits under /v followed by digits, then /meta, e.g. /v1/meta/points. The version
	 * segment is matched but never read in this class.
	 */
	private final MetadataService metadataService;

	/**
	 * GET metadata related to the system.
	 * 
	 * @return SystemMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public SystemMetadataDto getSystemMetadata() {
		return metadataService.getSystemMetadata();
	}

	/**
	 * GET the system's unit settings.
	 * 
	 * @return SystemUnits.
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/units")
	@Produces(MediaType.APPLICATION_JSON)
	public SystemUnitsDto getSystemUnits() {
		return metadataService.getSystemUnits();
	}

	/**
	 * GET metadata related to the data set.
	 * 
	 * @return DataSetMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/dataset")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSetMetadataDto getDataSetMetadata() {
		return metadataService.getDataSetMetadata();
	}

	/**
	 * GET metadata related to the data set for a category.
	 * 
	 * @param category The category to return.
	 * @param uriInfo The request URI, whose query parameters refine the query.
	 * @return DataSetCategoryMetadataDto The specified category.
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/dataset/categories/{category-name}")
	@Produces(MediaType.APPLICATION_JSON)
	public DataSetCategoryMetadataDto getDataSetCategoryMetadata(
			@PathParam("category-name") String category,
			@Context UriInfo uriInfo) {
		// The query string goes through QueryBuilder.toSingleValueMap before parsing. The category
		// from the path is passed to the builder alongside it, not as a query parameter.
		DataSetQuery dsQuery =
				DataSetQueryBuilder.buildFromRequestParameters(
						QueryBuilder.toSingleValueMap(
								uriInfo.getQueryParameters()), category);
		DataSetCategoryMetadataDto dto =
				metadataService.getDataSetCategoryMetadata(dsQuery);
		return dto;
	}

	/**
	 * GET metadata related to all of the data set categories.
	 * 
	 * @return A "Not implemented" plain text response.
	 * 
	 * @statuscode 501 Not implemented.
	 */
	@GET
	@Path("/dataset/categories")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataSetCategoriesMetadata() {
		// This endpoint always answers 501 with a plain-text body. The type set on the response
		// overrides the JSON declared by @Produces.
		String message = "Not implemented";
		Response resp =
				Response.status(501)
						.entity(message).type(MediaType.TEXT_PLAIN).build();
		return resp;
	}

	/**
	 * GET metadata related to points/tags.
	 * 
	 * @param uriInfo The request URI, whose query parameters build the query.
	 * @return PointsMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/points")
	@Produces(MediaType.APPLICATION_JSON)
	public PointsMetadataDto getPointsMetadata(@Context UriInfo uriInfo) {
		// Points, devices and tenants all build their query from the request parameters the same
		// way. A change to the parsing here likely belongs in the other two as well.
		Query query =
				QueryBuilder.buildFromRequestParameters(
						QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return metadataService.getPointsMetadata(query);
	}

	/**
	 * GET a summary metadata for the registered devices.
	 * 
	 * @param uriInfo The request URI, whose query parameters build the query.
	 * @return DevicesMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/devices")
	@Produces(MediaType.APPLICATION_JSON)
	public DevicesMetadataDto getDevicesMetadata(@Context UriInfo uriInfo) {
		Query query =
				QueryBuilder.buildFromRequestParameters(
						QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return metadataService.getDevicesMetadata(query);
	}

	/**
	 * GET metadata related to reports.
	 * 
	 * @return ReportsMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/reports")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportsMetadataDto getReportsMetadata() {
		return metadataService.getReportsMetadata();
	}

	/**
	 * GET metadata related to reportlets.
	 * 
	 * @return ReportletsMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/reportlets")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportletsMetadataDto getReportletsMetadata() {
		return metadataService.getReportletsMetadata();
	}

	/**
	 * GET metadata related to tenants.
	 * 
	 * @param uriInfo The request URI, whose query parameters build the query.
	 * @return TenantsMetadataDto
	 * 
	 * @statuscode 200 Success
	 */
	@GET
	@Path("/tenants")
	@Produces(MediaType.APPLICATION_JSON)
	public TenantsMetadataDto getTenantsMetadata(@Context UriInfo uriInfo) {
		Query query =
				QueryBuilder.buildFromRequestParameters(
						QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return metadataService.getTenantsMetadata(query);
	}

	/**
	 * Basic constructor.
	 * 
	 * @param metadataService The metadata service that does the heavy lifting.
	 */
	public MetadataResource(MetadataService metadataService) {
		// Taking the service in the constructor keeps the field final, and no setter exists to
		// replace it.
		this.metadataService = metadataService;
	}
}
