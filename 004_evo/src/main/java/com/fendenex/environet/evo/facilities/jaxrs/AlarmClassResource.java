/*
 * Exposes alarm classes over JAX-RS under a versioned path: list with query parameters, get one,
 * create, update, delete one, and delete in bulk by query. Each handler turns the request into a
 * Query or a DTO and calls AlarmClassService. Every class it returns gets a self link from
 * restLinkBuilder, built from the getAlarmClass method and the class id.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * REST endpoint for alarm classes, kept in the database and in the station.
 */
@Controller
@Path("/{v: v\\d+}/alarm-classes")
public class AlarmClassResource {

	private final AlarmClassService alarmClassService;
	/**
	 * Built once per resource instance. It names getAlarmClass by string, so renaming that method
	 * breaks every self link.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getAlarmClass");

	@GET
	@Produces("application/json")
	public QueryResult<AlarmClassDto> getAlarmClasses(@Context UriInfo uriInfo) {
		// A query parameter with several values is reduced to one value before the Query is built.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<AlarmClassDto> queryResult = this.alarmClassService.getAlarmClasses(query);

		// Links are added after the service returns, to the DTOs of the page it produced.
		for (AlarmClassDto alarmClass : queryResult.getResults()) {
			alarmClass.addLink(restLinkBuilder.getLink(uriInfo, alarmClass.getId()));
		}
		return queryResult;
	}

	@GET
	@Path("/{alarm-class-id}")
	@Produces("application/json")
	public AlarmClassDto getAlarmClass(@PathParam("alarm-class-id") String alarmClassId, @Context UriInfo uriInfo) {
		AlarmClassDto alarmClass = this.alarmClassService.getAlarmClass(alarmClassId);
		alarmClass.addLink(restLinkBuilder.getLink(uriInfo, alarmClass.getId()));
		return alarmClass;
	}

	@POST
	@Produces("application/json")
	public Response createAlarmClass(AlarmClassDto alarmClass, @Context UriInfo uriInfo) {
		// A missing body leaves alarmClass null. Rejecting it here gives an
		// InvalidParameterException with the null-definition message before the service is called.
		if (alarmClass == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
		}
		AlarmClassDto createdAlarmClass = this.alarmClassService.createAlarmClass(alarmClass);
		LinkDto selfLink = restLinkBuilder.getLink(uriInfo, createdAlarmClass.getId());
		createdAlarmClass.addLink(selfLink);
		// Answers 201 Created with the self link as the Location header and the created class as
		// the body. The id comes from the service, not from the request.
		return Response.created(URI.create(selfLink.getHref())).entity(createdAlarmClass).build();
	}

	@PUT
	@Path("/{alarm-class-id}")
	@Produces("application/json")
	public AlarmClassDto updateAlarmClass(@PathParam("alarm-class-id") String alarmClassId, AlarmClassDto template,
			@Context UriInfo uriInfo) {
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
		}
		// The path id is passed to the service separately from the body, after the template.
		AlarmClassDto updatedAlarmClass = this.alarmClassService.updateAlarmClass(template, alarmClassId);
		updatedAlarmClass.addLink(restLinkBuilder.getLink(uriInfo, updatedAlarmClass.getId()));
		return updatedAlarmClass;
	}

	/**
	 * Deletes the alarm class; its points and trap destinations go to the default class.
	 */
	@DELETE
	@Path("/{alarm-class-id}")
	public void deleteAlarmClass(@PathParam("alarm-class-id") String alarmClassId) {
		// A void method, so JAX-RS answers 204 No Content on success.
		this.alarmClassService.deleteAlarmClass(alarmClassId);
	}

	@DELETE
	@Produces("application/json")
	public BatchResultDto deleteAlarmClasses(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// Built without paging, so the bulk delete applies the filter to every match rather than
		// to one page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.alarmClassService.deleteAlarmClasses(query);
	}

	/**
	 * This is the only constructor, so Spring injects the service through it.
	 */
	public AlarmClassResource(AlarmClassService alarmClassService) {
		this.alarmClassService = alarmClassService;
	}
}
