package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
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
 * REST endpoint for managing maintenance events
 *
 */
@Controller
@Path("/{v: v\\d+}/maintenance-events")
public class MaintenanceResource {

	private final MaintenanceService maintenanceService;
	/**
	 * Links point at getMaintenanceEvent and are keyed by the event UUID.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getMaintenanceEvent");

	/**
	 * Get all Maintenance Events
	 *
	 * @param uriInfo uri information
	 * @return QueryResult with a list of Maintenance dtos
	 */
	@GET
	@Produces("application/json")
	public QueryResult<MaintenanceEventDto> getMaintenanceEvents(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<MaintenanceEventDto> queryResult = this.maintenanceService.getMaintenanceEvents(query);

		// Each event gets a self link keyed by its UUID.
		for (MaintenanceEventDto event : queryResult.getResults()) {
			// append REST information
			event.addLink(restLinkBuilder.getLink(uriInfo, event.getUuid()));
		}
		return queryResult;
	}

	/**
	 * Get a maintenance event
	 *
	 * @param maintenanceEventUuid UUID of maintenance event to retrieve
	 * @param uriInfo uri information
	 * @return Maintenance Event DTO
	 */
	@GET
	@Path("/{event-uuid}")
	@Produces("application/json")
	public MaintenanceEventDto getMaintenanceEvent(
			@PathParam(value = "event-uuid") String maintenanceEventUuid, @Context UriInfo uriInfo) {

		// The missing check runs first, so isValidUUID never sees null or "". A whitespace-only
		// value is not trimmed here, so it fails the format check instead.
		if (maintenanceEventUuid == null || maintenanceEventUuid.isEmpty()) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
		} else if (!CommonUtils.isValidUUID(maintenanceEventUuid)) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_UUID, maintenanceEventUuid);
		}

		MaintenanceEventDto maintenanceEvent = this.maintenanceService.getMaintenanceEvent(maintenanceEventUuid);

		if (maintenanceEvent == null) {
			// A well-formed UUID with no matching event results in an EntityNotFoundException.
			throw new EntityNotFoundException("An event with the ID '" + maintenanceEventUuid + "' was not found.");
		}

		// append rest information
		maintenanceEvent.addLink(restLinkBuilder.getLink(uriInfo, maintenanceEvent.getUuid()));

		return maintenanceEvent;
	}


	/**
	 * Create a maintenance event
	 *
	 * @param maintenanceEvent Maintenance Event to create
	 * @param uriInfo uri information
	 * @return response status - created
	 */
	@POST
	@Produces("application/json")
	public Response createMaintenanceEvent(MaintenanceEventDto maintenanceEvent, @Context UriInfo uriInfo) {

		if (maintenanceEvent == null) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
		}
		// Reassigned to the service result, so the link and response body use the created event
		// rather than the request body.
		maintenanceEvent = this.maintenanceService.createMaintenanceEvent(maintenanceEvent);
		LinkDto selfLink = restLinkBuilder.getLink(uriInfo, maintenanceEvent.getUuid());
		maintenanceEvent.addLink(selfLink);

		// return the created maintenanceEvent
		return Response.created(URI.create(selfLink.getHref())).entity(maintenanceEvent).build();
	}

	/**
	 * Update a single maintenance event
	 *
	 * @param eventUuid the uuid of the event to update
	 * @param template the dto of the updated maintenance event
	 * @param uriInfo uri information
	 * @return The updated maintenance event
	 */
	@PUT
	@Path("/{event-uuid}")
	@Produces("application/json")
	public MaintenanceEventDto updateMaintenanceEvent(@PathParam(value = "event-uuid") String eventUuid, MaintenanceEventDto template, @Context UriInfo uriInfo) {
		// Checks run in order: missing body, then missing or blank UUID (trimmed), then malformed
		// UUID.
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
		} else if (eventUuid == null || eventUuid.trim().isEmpty()) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_MISSING_UUID);
		} else if (!CommonUtils.isValidUUID(eventUuid)) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_INVALID_UUID, eventUuid);
		}

		// The path UUID is passed separately from the template. No comparison is made between the
		// template's own UUID and the path.
		MaintenanceEventDto updatedEvent = this.maintenanceService.updateMaintenanceEvent(template, eventUuid);
		updatedEvent.addLink(this.restLinkBuilder.getLink(uriInfo, updatedEvent.getUuid()));

		return updatedEvent;
	}


	/**
	 * Updates maintenance events matching the supplied request parameters
	 *
	 * @param template dto with details of fields to update and values to set
	 * @param uriInfo query parameters indicating which maintenance event to update
	 * @return dto with results of batch update
	 */
	@PUT
	@Produces("application/json")
	public BatchResultDto updateMaintenanceEvents(MaintenanceEventDto template, @Context UriInfo uriInfo) {
		// A batch update needs a template holding the fields to set.
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.MAINTENANCE_NULL_DEFINITION);
		}
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// No paging here, so every matching event is updated, not only the first page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.maintenanceService.updateMaintenanceEvents(template, query);
	}

	/**
	 * Delete a maintenance event
	 *
	 * @param eventUuid event uuid to delete
	 */
	@DELETE
	@Path("/{event-id}")
	public void deleteMaintenanceEvent(@PathParam("event-id") String eventUuid) {
		// The path value goes to the service without the UUID format checks that the GET and PUT
		// apply.
		this.maintenanceService.deleteMaintenanceEvent(eventUuid);
	}


	/**
	 * Delete all maintenance events matching the supplied query
	 *
	 * @param uriInfo query parameters to identify which events to delete
	 * @return dto with results of deletion attempts
	 */
	@DELETE
	@Produces("application/json")
	public BatchResultDto deleteMaintenanceEvents(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// No paging here, so every matching event is deleted.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.maintenanceService.deleteMaintenanceEvents(query);
	}

	/**
	 *
	 * Sets up maintenance resource
	 *
	 * @param maintenanceService service for manipulating maintenance events
	 */
	public MaintenanceResource(MaintenanceService maintenanceService) {
		this.maintenanceService = maintenanceService;
	}

}
