/*
 * Serves alarm summaries read from AlarmSummaryService. The list handler turns the request's query
 * parameters into a Query, and the single handler fetches a summary by its path id. Both add to
 * each summary a link to getAlarmSummary, keyed by the summary's own id and built from this
 * request's UriInfo. The service comes in through the constructor and the link builder is made
 * once.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmSummaryDto;
import com.fendenex.environet.evo.facilities.svc.AlarmSummaryService;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for alarm summaries: the station's alarms grouped by their source, with the
 * source's point or device.
 */
@Controller
@Path("/{v: v\\d+}/alarm-summaries")
public class AlarmSummaryResource {

	private final AlarmSummaryService alarmSummaryService;
	/**
	 * Unlike AlarmResource, links are keyed by the summary's id, so following one leads back to
	 * the single-summary GET.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getAlarmSummary");

	@GET
	@Produces("application/json")
	public QueryResult<AlarmSummaryDto> getAlarmSummaries(@Context UriInfo uriInfo) {
		// QueryBuilder reads one value per parameter name, so the parameters are reduced to a
		// single-value map.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<AlarmSummaryDto> queryResult = this.alarmSummaryService.getAlarmSummaries(query);

		for (AlarmSummaryDto alarmSummary : queryResult.getResults()) {
			alarmSummary.addLink(restLinkBuilder.getLink(uriInfo, alarmSummary.getId()));
		}
		return queryResult;
	}

	@GET
	@Path("/{alarm-summary-id}")
	@Produces("application/json")
	public AlarmSummaryDto getAlarmSummary(@PathParam("alarm-summary-id") String alarmSummaryId, @Context UriInfo uriInfo) {
		AlarmSummaryDto alarmSummary = this.alarmSummaryService.getAlarmSummary(alarmSummaryId);
		// The link is built from the returned summary's id, not from the path id of the request.
		alarmSummary.addLink(restLinkBuilder.getLink(uriInfo, alarmSummary.getId()));
		return alarmSummary;
	}

	public AlarmSummaryResource(AlarmSummaryService alarmSummaryService) {
		this.alarmSummaryService = alarmSummaryService;
	}
}
