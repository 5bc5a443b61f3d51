package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.jaxrs.entity.DeviceLogs;
import com.fendenex.environet.evo.facilities.svc.DeviceLogService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.security.UserPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * Defines the REST API operations for working with device logs.
 */
@Path("/devices/log")
public class DeviceLogResource {

  private DeviceLogService deviceLogSvc;
  private EvoContext context;

  /**
   * Builds the service and context for this resource instance; the context carries the caller only
   * when one is found below.
   */
  public DeviceLogResource(@Context HttpServletRequest request) {
    this.deviceLogSvc = new DeviceLogService();
    this.context = new EvoContext();

    // Only a UserPrincipal is copied. Any other principal type leaves the context without a user
    // principal.
    if (request != null && request.getUserPrincipal() != null && request.getUserPrincipal() instanceof UserPrincipal) {
      this.context.setUserPrincipal((UserPrincipal) request.getUserPrincipal());
    }
  }

  /**
   * REST API method for reading a list of device logs.
   *
   * @param info information about the current request
   * @return the device logs
   */
  @GET
  @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
  public DeviceLogs getDeviceLogs(@Context UriInfo info) {
    // Filters and options for the listing come from the request's query string.
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(info.getQueryParameters()));
    QueryResult queryResult = this.deviceLogSvc.getDeviceLogs(query, context);

    DeviceLogs result = new DeviceLogs();
    // When the service returns nothing, an empty DeviceLogs is sent rather than an error.
    if (queryResult != null && queryResult.getResults() != null) {
      result.setDeviceLogs(queryResult.getResults());
      result.setTotalCount(queryResult.getTotalCount());
    }

    return result;
  }

  /**
   * REST API method for deleting a device log entry.
   *
   * @param id the ID of the device log entry to delete
   */
  @DELETE
  @javax.ws.rs.Path("/{log-id}")
  public void deleteDeviceLog(@PathParam("log-id") long id) {
    // Make sure the device log entry actually exists.
    if (this.deviceLogSvc.getDeviceLog(id) == null) {
      // A missing ID is reported to the client instead of being treated as a successful delete.
      throw new EntityNotFoundException(
          "A device log entry with the ID '" + id + "' was not found.");
    }

    this.deviceLogSvc.deleteDeviceLog(id, context);
  }
}
