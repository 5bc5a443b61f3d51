/*
 * Exposes location CRUD under a versioned locations path, in both JSON and CSV forms. The two GET
 * methods and the two POST methods share the same path and are told apart by the Produces and
 * Consumes media types. Query-based reads and deletes turn the request's query parameters into a
 * Query for the location service. Each JSON location returned gets a self link from one link
 * builder, which is created in the instance initializer and keyed by location ID.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.svc.LocationService;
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
import java.util.Map;

import javax.validation.Valid;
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
 * REST endpoint for location resource
 *
 */
@Controller
@Path("/{v: v\\d+}/locations")
public class LocationResource {

	private final LocationService locationService;
	private final RestLinkBuilder locationLinkBuilder;

	{
		// Runs before the constructor body, so the link builder is ready for every request method.
		locationLinkBuilder = new RestLinkBuilder(this.getClass(), "getLocation");
	}

	@GET
	@Produces("application/json")
	public QueryResult<LocationDto> getLocations(@QueryParam("metrics") String metrics, @Context UriInfo uriInfo) {
		// Collapses the request's query parameters to one value per name before building the
		// Query.
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);
		QueryResult<LocationDto> queryResult = this.locationService.getLocations(query);

		// Links are added to the DTOs in the result after the service returns them, so the service
		// never sees REST links.
		for (LocationDto location : queryResult.getResults()) {
			// append REST information
			location.addLink(this.locationLinkBuilder.getLink(uriInfo, location.getId()));
		}
		return queryResult;
	}

	/**
	 * Chosen over getLocations when the client asks for text/csv, and it reads the same query
	 * parameters.
	 */
	@GET
	@Produces("text/csv")
	public Response getLocationsAsCsv(@Context UriInfo uriInfo) throws IOException {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		Query query = QueryBuilder.buildFromRequestParameters(queryParams);

		// The filter goes to the CSV export as given; the whole result is built as one string in
		// memory.
		String csv = this.locationService.exportToCsv(query);
		// The download name comes from a localized message plus the ".csv" suffix, so it varies
		// with locale.
		String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_SITES) + ".csv";

		return Response.ok(csv)
				.header("Content-Disposition", "attachment; filename=" + fileName)
				.build();
	}
	/**
	 * Creates a new location
	 *
	 * @param locationDto the location to create
	 * @param uriInfo
	 * @return created response with created location
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response createLocation(@Valid LocationDto locationDto, @Context UriInfo uriInfo) {

		// Bean Validation on the @Valid argument runs before this, so this check covers only an
		// absent body.
		if (locationDto == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);
		}

		LocationDto createdLocation = this.locationService.createLocation(locationDto);
		// The link is built from the ID the service assigned, so it must come after createLocation
		// returns.
		LinkDto selfLink = this.locationLinkBuilder.getLink(uriInfo, createdLocation.getId());
		createdLocation.addLink(selfLink);

		// create response
		return Response.created(URI.create(selfLink.getHref())).entity(createdLocation).build();

	}

	/**
	 * Chosen over createLocation when the request body is text/csv.
	 */
	@POST
	@Consumes("text/csv")
	@Produces("application/json")
	public BatchResultDto createLocationsFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting) throws IOException {
		// If the updateExisting parameter is omitted, it defaults to true.
		if (csv == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_CSV);
		}

		return this.locationService.importFromCsv(csv, updateExisting);
	}

	@GET
	@Path("/{location-id}")
	@Produces("application/json")
	public LocationDto getLocation(@PathParam(value = "location-id") String locationId,
			@QueryParam("metrics") String metrics, @Context UriInfo uriInfo) {

		// Unlike the list endpoints, a single lookup that finds nothing raises a not-found error
		// rather than returning an empty result.
		LocationDto location = locationService.getLocationById(locationId);

		if (location == null) {
			throw new EntityNotFoundException("A site with the ID '" + locationId + "' was not found.");
		}

		location.addLink(this.locationLinkBuilder.getLink(uriInfo, location.getId()));
		return location;
	}

	/**
	 * Updates an existing location.
	 *
	 * @param locationId
	 *            path parameter ID for the location being updated
	 * @param updateTemplate
	 *            object containing the fields to be changed
	 * @return location as successfully updated
	 */
	@PUT
	@Path("/{location-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LocationDto updateLocation(@PathParam("location-id") String locationId, @Valid LocationDto updateTemplate,
			@Context UriInfo uriInfo) {

		// Ensure that the request body is not null
		if (updateTemplate == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);
		}

		// The service receives only the template, so the body ID decides which location is
		// updated. This check ties it to the URL: for example, path "42" with body ID "43" or a
		// null body ID is rejected.
		if (!locationId.equals(updateTemplate.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}

		LocationDto updatedLocation = this.locationService.updateLocation(updateTemplate);
		updatedLocation.addLink(this.locationLinkBuilder.getLink(uriInfo, updatedLocation.getId()));
		return updatedLocation;
	}


	/**
	 * Deletes every location that matches the query parameters and reports the outcome of each
	 * deletion in a batch result.
	 */
	@DELETE
	@Produces("application/json")
	public BatchResultDto deleteLocations(@Context UriInfo uriInfo) {
		Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
		// Uses the no-paging builder, unlike the GET queries, so the filter is not cut to a page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(queryParams);
		return this.locationService.deleteLocations(query);
	}

	/**
	 * Deletes the specified location
	 *
	 * @param locationId identifier of the location to delete
	 */
	@DELETE
	@Path("/{location-id}")
	public void deleteLocation(@PathParam("location-id") String locationId) {
		// A void method, so a normal return produces 204 No Content.
		this.locationService.deleteLocation(locationId);
	}

	/**
	 * Sets up location resource
	 *
	 * @param locationService service for manipulating locations
	 */
	public LocationResource(LocationService locationService) {
		this.locationService = locationService;
	}

}
