package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Devices;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.BatchResult;
import com.fendenex.environet.evo.jaxrs.entity.Link;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.security.UserPrincipal;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Defines the REST API operations for working with devices.
 */
@Path("/devices")
public class DeviceResource {

  private DeviceService deviceSvc;
  private EvoContext context;

  /**
   * The context carries the caller only when the request principal is a UserPrincipal.
   */
  public DeviceResource(@Context HttpServletRequest request) {
    this.deviceSvc = new DeviceService();
    this.context = new EvoContext();

    if (request != null && request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal) {
      this.context.setUserPrincipal((UserPrincipal) request.getUserPrincipal());
    }
  }

  /**
   * REST API method for reading a list of devices.
   *
   * @param info information about the current request
   * @return the devices
   */
  @GET
  @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  @SuppressWarnings("unchecked")
  public Devices getDevices(@Context UriInfo info) {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(info.getQueryParameters()));
    Query.QueryResult queryResult = this.deviceSvc.getDevices(query, context);

    // Add self links to each device, hide passwords.
    UriBuilder baseLinkBuilder = info.getAbsolutePathBuilder();
    // Appends getDevice's "/{device-id}" template to the request path: ".../devices" becomes
    // ".../devices/{device-id}", and build(42) then gives ".../devices/42".
    baseLinkBuilder.path(getClass(), "getDevice");

    Devices result = new Devices();
    // No results yield an empty Devices rather than an error.
    if (queryResult != null && queryResult.getResults() != null) {
      for (Device device : (List<Device>) queryResult.getResults()) {
        // Changes the device in place; the same list is set on the result below, so passwords are
        // hidden in the response.
        DeviceService.hideDevicePasswords(device);

        // Cloning keeps the shared template builder unchanged between devices.
        URI selfLink = baseLinkBuilder.clone().build(device.getId());
        device.addLink(new Link(Link.Relationship.self, selfLink.toString()));
      }

      // This is the list whose elements were just given links and hidden passwords.
      result.setDevices(queryResult.getResults());
      result.setTotalCount(queryResult.getTotalCount());
    }

    return result;
  }

  /**
   * REST API method for reading a device.
   *
   * @param id the ID of the device to read
   * @param info information about the current request
   * @return the device
   */
  @GET
  @javax.ws.rs.Path("/{device-id}")
  @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  public Device getDevice(@PathParam("device-id") long id, @Context UriInfo info) {
    Device device = this.deviceSvc.getDeviceById(id, context);
    if (device == null) {
      // Raised before any password hiding or link building, so a null device is never touched.
      throw new EntityNotFoundException("A device with the ID '" + id + "' was not found.");
    }

    DeviceService.hideDevicePasswords(device);

    // Add self link.
    URI selfLink = info.getAbsolutePathBuilder().build();
    device.addLink(new Link(Link.Relationship.self, selfLink.toString()));

    return device;
  }

  /**
   * REST API method for updating a device.
   *
   * @param id the ID of the device to update
   * @param device the device definition
   * @param info information about the current request
   * @return the updated device
   */
  @PUT
  @javax.ws.rs.Path("/{device-id}")
  @Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  public Device updateDevice(
      @PathParam("device-id") long id, Device device, @Context UriInfo info) {
    if (device == null) {
      throw new InvalidParameterException("Device definition is invalid.");
    }

    // The path ID overrides any ID in the body, so the update cannot be aimed at another device;
    // it is also used to read the device back below.
    device.setId(String.valueOf(id));
    this.deviceSvc.updateDevice(device, DeviceService.PermissionGroup.REST_USER, context);

    // Re-read so the response shows the stored state rather than the submitted body.
    Device updatedDevice = this.deviceSvc.getDeviceById(id, context);
    if (updatedDevice == null) {
      throw new EntityNotFoundException("A device with the ID '" + id + "' was not found.");
    }
    DeviceService.hideDevicePasswords(updatedDevice);

    // Add a self link.
    UriBuilder baseLinkBuilder = info.getBaseUriBuilder();
    // Base URI, then the class path "/devices", then getDevice's "/{device-id}"; build fills in
    // the ID, e.g. ".../devices/42".
    baseLinkBuilder.path(getClass());
    baseLinkBuilder.path(getClass(), "getDevice");
    URI selfLink = baseLinkBuilder.build(updatedDevice.getId());
    updatedDevice.addLink(new Link(Link.Relationship.self, selfLink.toString()));

    return updatedDevice;
  }

  /**
   * REST API method for updating devices.
   *
   * @param device the device definition to use in the update
   * @param info information about the current request
   * @return batch result from the update
   */
  @PUT
  @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  public BatchResult updateDevices(Device device, @Context UriInfo info) {
    if (device == null) {
      throw new InvalidParameterException("Device definition is invalid.");
    }

    // No paging, so the update targets every device matching the query-string filter rather than
    // one page.
    Query query = QueryBuilder.buildFromRequestParametersNoPaging(
        QueryBuilder.toSingleValueMap(info.getQueryParameters()));
    return this.deviceSvc.updateDevices(device, query, DeviceService.BatchUpdateListMode.REPLACE,
        DeviceService.PermissionGroup.REST_USER, context);
  }

  /**
   * REST API method for deleting a device.
   *
   * @param id the ID of the device to delete
   */
  @DELETE
  @javax.ws.rs.Path("/{device-id}")
  public void deleteDevice(@PathParam("device-id") long id) {
    // No existence check here; what happens for a missing ID is up to the service.
    this.deviceSvc.deleteDevice(id, context);
  }

  /**
   * REST API method for deleting devices.
   *
   * @param info information about the current request
   * @return batch result from the delete
   */
  @DELETE
  public BatchResult deleteDevices(@Context UriInfo info) {
    // No paging, so every device matching the query-string filter is deleted, not just one page.
    Query query = QueryBuilder.buildFromRequestParametersNoPaging(
        QueryBuilder.toSingleValueMap(info.getQueryParameters()));
    return this.deviceSvc.deleteDevices(query, context);
  }

}
