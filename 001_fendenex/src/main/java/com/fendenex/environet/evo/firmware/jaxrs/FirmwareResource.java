/*
 * Exposes firmware records as JSON at /firmware, with handlers to list, upload, fetch by id and
 * delete. Each handler hands storage and parsing to the FirmwareService held by this instance,
 * then attaches self links built from the request's URI information. The constructor copies the
 * request's UserPrincipal into an EvoContext. createFirmware passes that context on so the service
 * can record who created the record.
 */
package com.fendenex.environet.evo.firmware.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.firmware.jaxrs.entity.Firmware;
import com.fendenex.environet.evo.firmware.jaxrs.entity.FirmwareList;
import com.fendenex.environet.evo.firmware.svc.FirmwareService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.Link;
import com.fendenex.environet.evo.jaxrs.entity.Link.Relationship;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Path("/firmware")
public class FirmwareResource {

	/**
	 * Both fields are created per resource instance, so under the default JAX-RS per-request
	 * lifecycle each request gets its own service and context.
	 */
	private FirmwareService firmwareSvc = new FirmwareService();
	private EvoContext context = new EvoContext();


	public FirmwareResource(@Context HttpServletRequest req) {
		// The principal is copied only when it is this application's UserPrincipal type; otherwise
		// the context has none, yet createFirmware's service path reads its name.
		if (req != null && req.getUserPrincipal() != null && req.getUserPrincipal() instanceof UserPrincipal) {
			context.setUserPrincipal((UserPrincipal) req.getUserPrincipal());
		}
	}

	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public FirmwareList getFirmwareList(@Context UriInfo uriInfo) {
		List<Firmware> firmwares = firmwareSvc.getFirmwareList();
		UriBuilder firmwareUriBuilder = uriInfo.getAbsolutePathBuilder();
		// Appends getFirmware's @Path template, so the builder holds …/firmware/{firmware-id}.
		// Cloning it for each item keeps the template intact, so id 7 builds …/firmware/7.
		firmwareUriBuilder.path(getClass(), "getFirmware");
		for (Firmware firmware : firmwares) {
			URI firmwareUri = firmwareUriBuilder.clone().build(firmware.getId());
			Link link = new Link(Relationship.self, firmwareUri.toString());
			firmware.addLink(link);
		}
		FirmwareList firmwareList = new FirmwareList(firmwares);
		return firmwareList;
	}
	

	@POST
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response createFirmware(Firmware firmwareEntity, @Context UriInfo uriInfo) {
		if (firmwareEntity == null) {
			throw new InvalidParameterException("Firmware is invalid.");
		}
		Firmware firmware = firmwareSvc.createFirmware(firmwareEntity, context);

		//Build a self link
		UriBuilder uri = uriInfo.getBaseUriBuilder();
		uri.path(getClass());
		// The base URI, then the class path, then the method path give
		// base/firmware/{firmware-id}, which is filled with the new record's id.
		uri.path(getClass(), "getFirmware");
		URI selfUri = uri.build(firmware.getId());
		Link selfLink = new Link(Relationship.self, selfUri.toString());
		firmware.addLink(selfLink);

		// Return the recently created Firmware entity, along with an HTTP status 201 (Created)
		return Response.created(URI.create("/firmware/" + firmware.getId())).entity(firmware).build();
	}

	
	@GET
	@Path("/{firmware-id}")
	@Produces({MediaType.APPLICATION_JSON})
	public Firmware getFirmware(@PathParam("firmware-id") long firmwareId, @Context UriInfo uriInfo) {
		Firmware firmware = firmwareSvc.getFirmware(firmwareId);
		if (firmware == null) {
			throw new EntityNotFoundException("A firmware with the ID '" + firmwareId + "' was not found.");
		}
		// The request path already ends in the id, so it serves as the self link unchanged.
		URI selfUri = uriInfo.getAbsolutePathBuilder().build();
		Link selfLink = new Link(Relationship.self, selfUri.toString());
		firmware.addLink(selfLink);
		return firmware;
	}
	
	
	/**
	 * Delete a firmware entity, given its id.
	 * @param firmwareId The id of the firmware to delete.
	 */
	@DELETE
	@Path("/{firmware-id}")
	public void deleteFirmware(@PathParam("firmware-id") long firmwareId) {
		// Existence is checked first because the service's delete silently does nothing for an
		// unknown id; here that case becomes EntityNotFoundException. A normal return gives 204 No
		// Content because the method is void.
		Firmware firmware = firmwareSvc.getFirmware(firmwareId);
		if (firmware == null) {
			throw new EntityNotFoundException("A firmware with the ID '" + firmwareId + "' was not found.");
		}
		firmwareSvc.deleteFirmware(firmwareId);
	}
}
