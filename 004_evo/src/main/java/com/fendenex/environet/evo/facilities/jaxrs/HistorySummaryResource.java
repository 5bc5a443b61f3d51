package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.HistorySummaryDto;
import com.fendenex.environet.evo.facilities.svc.HistorySummaryService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST interface for History Summaries for particular history devices
 *
 */
@Controller
@Path("/{v: v\\d+}/history-summaries")
public class HistorySummaryResource {

	private final HistorySummaryService historySummaryService;
	/**
	 * Links point at getHistorySummary and use the self relationship, so renaming that method
	 * means updating the name here.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(),
			"getHistorySummary", LinkDto.Relationship.self, false);


	/**
	 * Returns a list of History Summary objects matching the supplied request
	 * parameters.
	 *
	 * @return results of the query
	 */
	@GET
	@Produces("application/json")
	public QueryResult<HistorySummaryDto> getHistorySummaries(@Context UriInfo uriInfo) {

		// Query parameters are reduced to one value per name before they are turned into a paged
		// query.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<HistorySummaryDto> queryResult = this.historySummaryService.getHistorySummaries(query);

		// Each summary gets a self link keyed by its category ID.
		for (HistorySummaryDto summary : queryResult.getResults()) {
			// append REST information
			summary.addLink(this.restLinkBuilder.getLink(uriInfo, summary.getCategoryId()));
		}
		return queryResult;
	}


	/**
	 * Retrieves a history summary by its categoryId
	 * @param catId id of history summary to retrieve; a leading "/" is added if missing
	 * @return summary with specified id
	 * @throws EntityNotFoundException if no summary exists for the id
	 */
	@GET
	@Path("/{cat-id : .+}")
	@Produces("application/json")
	public HistorySummaryDto getHistorySummary(@PathParam(value = "cat-id") String catId, @Context UriInfo uriInfo) {

		// The path template already consumes the leading "/", so the captured ID never starts with
		// one. The ".+" pattern lets the ID contain slashes, e.g. ".../history-summaries/a/b"
		// gives "a/b", which becomes "/a/b" before lookup.
		catId = getSummaryCategoryId(catId);

		HistorySummaryDto historySummary = this.historySummaryService.getHistorySummary(catId);
		if (historySummary == null) {
			throw new EntityNotFoundException("A history summary with the category ID '" + catId + "' was not found.");
		}
		historySummary.addLink(this.restLinkBuilder.getLink(uriInfo, historySummary.getCategoryId()));
		return historySummary;
	}

	/**
	 * Removes the summary for the specified category ID
	 *
	 * @param catId category ID for which summary data should be removed
	 * @param uriInfo
	 */
	@DELETE
	@Path("/{cat-id : .+}")
	public void deleteHistorySummary(@PathParam(value = "cat-id") String catId, @Context UriInfo uriInfo) {

		// Same normalisation as the GET, so a delete addresses the same ID the GET would.
		catId = getSummaryCategoryId(catId);

		this.historySummaryService.deleteHistorySummary(catId);

	}

	/**
	 * Removes all summary data matching the specified request parameters.
	 *
	 * @param uriInfo
	 * @return batch result containing results of delete actions
	 */
	@DELETE
	@Produces("application/json")
	public BatchResultDto deleteHistorySummaries(@Context UriInfo uriInfo) {

		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// No paging here, so every matching summary is deleted, not only the first page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.historySummaryService.deleteHistorySummaries(query);
	}


	/**
	 * Ensures categoryId starts with "/"
	 *
	 * @param categoryId
	 * @return categoryId with leading '/', or null if categoryId is null
	 */
	String getSummaryCategoryId(String categoryId) {
		// Adds a leading "/" once: "a/b" becomes "/a/b", and "/a/b" is unchanged. Null passes
		// through as null.
		if (categoryId != null && !categoryId.startsWith("/")){
			return "/" + categoryId;
		} else {
			return categoryId;
		}
	}


	/**
	 * Sets up history summary resource
	 *
	 * @param historySummaryService service for history summary data
	 */
	public HistorySummaryResource(HistorySummaryService historySummaryService) {
		this.historySummaryService = historySummaryService;
	}

}
