/*
 * Maps REST requests under a versioned path (v and digits) onto AlarmService. The GET handlers
 * turn the request's query parameters into a Query, ask the service, and give every returned alarm
 * a self link built from this request's UriInfo. PUT and DELETE on one alarm act on its id. PUT
 * and DELETE on the collection path act on every alarm the query matches, and report the counts in
 * a BatchResultDto. A null body on either PUT is refused before the service is reached. The
 * service comes in through the constructor, and one link builder serves all requests.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.svc.AlarmService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for the station's alarms: list, acknowledge or add notes, and clear. Read-ack users
 * may acknowledge (RequestAuthorizationFilter lets their PUT through).
 */
@Controller
@Path("/{v: v\\d+}/alarms")
public class AlarmResource {

	private final AlarmService alarmService;
	/**
	 * Links point at getAlarm and are keyed by the alarm's category id.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getAlarm");

	@GET
	@Produces("application/json")
	public QueryResult<AlarmDto> getAlarms(@Context UriInfo uriInfo) {
		// QueryBuilder reads one value per parameter name, so the multi-valued JAX-RS parameters
		// are reduced to a single-value map first.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<AlarmDto> queryResult = this.alarmService.getAlarms(query);

		// Links are added after the service returns, because their base URI comes from this
		// request's UriInfo.
		for (AlarmDto alarm : queryResult.getResults()) {
			alarm.addLink(restLinkBuilder.getLink(uriInfo, alarm.getCategoryId()));
		}
		return queryResult;
	}

	@GET
	@Path("/{alarm-id}")
	@Produces("application/json")
	public AlarmDto getAlarm(@PathParam("alarm-id") String alarmId, @Context UriInfo uriInfo) {
		AlarmDto alarm = this.alarmService.getAlarm(alarmId);
		// A missing alarm becomes EntityNotFoundException, so the client gets an error rather than
		// an empty body.
		if (alarm == null) {
			throw new EntityNotFoundException("An alarm with the ID '" + alarmId + "' was not found.");
		}
		alarm.addLink(restLinkBuilder.getLink(uriInfo, alarm.getCategoryId()));
		return alarm;
	}

	/**
	 * Acknowledges the alarm (acknowledged: true) and adds the template's new notes to it.
	 */
	@PUT
	@Path("/{alarm-id}")
	@Produces("application/json")
	public AlarmDto updateAlarm(@PathParam("alarm-id") String alarmId, AlarmDto template, @Context UriInfo uriInfo) {
		// A request with no body is refused before the service runs, so no alarm is changed.
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_NULL_DEFINITION);
		}
		// The service applies the acknowledgement and notes, and its returned alarm gets the same
		// link as a GET.
		AlarmDto alarm = this.alarmService.updateAlarm(template, alarmId);
		alarm.addLink(restLinkBuilder.getLink(uriInfo, alarm.getCategoryId()));
		return alarm;
	}

	@PUT
	@Produces("application/json")
	public BatchResultDto updateAlarms(AlarmDto template, @Context UriInfo uriInfo) {
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_NULL_DEFINITION);
		}
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// The builder without paging makes the update reach every matching alarm, not one page of
		// them.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.alarmService.updateAlarms(query, template);
	}

	/**
	 * Clears the alarm.
	 */
	@DELETE
	@Path("/{alarm-id}")
	public void deleteAlarm(@PathParam("alarm-id") String alarmId) {
		// Nothing is returned, so the response has no body.
		this.alarmService.deleteAlarm(alarmId);
	}

	@DELETE
	@Produces("application/json")
	public BatchResultDto deleteAlarms(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// As for the batch update, the query has no paging, so every matching alarm is cleared.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.alarmService.deleteAlarms(query);
	}

	/**
	 * The service is passed in by the container, so the resource keeps no state of its own besides
	 * the link builder.
	 */
	public AlarmResource(AlarmService alarmService) {
		this.alarmService = alarmService;
	}
}
