package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.svc.DataSetService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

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
 * <p>
 * Implementation of the REST interface.
 *
 */
@Controller
@Path("/{v: v\\d+}/data-sets")
public class DataSetResource {

	/**
	 * Set once through the constructor, which is used for dependency injection.
	 */
	private final DataSetService dataSetService;

	/**
	 * Listing all data sets without a category is not implemented.
	 *
	 * @return a 501 (Not Implemented) response
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataSetsAll() {
		// The explicit TEXT_PLAIN type overrides the declared JSON media type for this 501 body.
		// Without this method, a request to the bare collection path would not be matched to any
		// handler here.
		return Response.status(Response.Status.NOT_IMPLEMENTED).entity("Not implemented")
				.type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Get a paged list of dataSets.<br>
	 * <p>
	 * If no parameters are specified a default query is generated retrieving the
	 * first page of all data sets, filtered by category. The position of the
	 * desired page within the result set is determined by the request parameters
	 * - ID and PageSize. These parameters work in the same way as that defined for
	 * AdminDb JPA queries.
	 * </p>
	 *
	 * @param category  the category to select for
	 * @param uriInfo contains query parameters
	 *
	 * @return the requested page of data sets<br>
	 * @throws InvalidParameterException    if any of the query parameters are
	 *                                      invalid
	 */
	@GET
	@Path("/{data-set-category}")
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<DataSetDto> getDataSets(@PathParam("data-set-category") String category,
			@Context UriInfo uriInfo) {

		// Build the generic query from the request URL query parameters
		DataSetQuery dataSetQuery = DataSetQueryBuilder.buildFromRequestParameters(
				QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()), category);

		// Get the data from the DB
		return dataSetService.getDataSets(dataSetQuery);
	}

	/**
	 * Inject the service.
	 *
	 * @param dataSetService the service to inject
	 */
	public DataSetResource(DataSetService dataSetService) {
		super();
		this.dataSetService = dataSetService;
	}
}
