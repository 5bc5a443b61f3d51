package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.io.IOException;
import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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

import static com.fendenex.environet.evo.query.QueryBuilder.toSingleValueMap;

/**
 * Controller class that handles REST requests that create, modify, delete, and retrieve device definitions.
 * <p>
 * Device URIs follow the form {@code http://<host>:<port>/<context-path>/{v: v\d+}/devices}
 * <p>
 * Supported HTTP methods:
 * <ul>
 *     <li>{@code POST} Create new devices</li>
 *     <li>{@code DELETE} Delete the devices selected by the query parameters.</li>
 *     <li>{@code GET} Retrieve all devices</li>
 * </ul>
 * <p>
 * URI parameters:
 * <ul>
 *     <li>{device-id} - the ID of the device</li>
 * </ul>
 */
@Controller
@Path("/{v: v\\d+}/devices")
public class DeviceResource {

    private final DeviceService deviceService;
    private final PointService pointService;
    private final CircuitService circuitService;

    /**
     * Each method is named as a string, so a rename in this class, PointResource or
     * CircuitResource must be matched here. Sub-collection links therefore point at the point and
     * circuit resources, not at devices.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(this.getClass(), "getDevice");
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");
    private final RestLinkBuilder circuitRestLinkBuilder = new RestLinkBuilder(CircuitResource.class, "getCircuit");

    /** Instantiate a new DeviceResource.
     *
     * @param deviceService service for devices.
     * @param pointService service for points.
     * @param circuitService service for circuits.
     */
    public DeviceResource(DeviceService deviceService, PointService pointService, CircuitService circuitService) {
        this.deviceService = deviceService;
        this.pointService = pointService;
        this.circuitService = circuitService;
    }

    /** Retrieve all devices.
     *
     * @param metricsStr (ignored) the "metrics" query parameter.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a query result containing information about the devices.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<DeviceDto> getDevices(@QueryParam("metrics") String metricsStr, @Context UriInfo uriInfo) {

        // metricsStr is not read, but "metrics" is still among the query parameters passed to the
        // query builder.
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<DeviceDto> result = deviceService.getDevices(query);

        for (DeviceDto d : result.getResults()) {
            // Passwords must be hidden before a device leaves this class. getDevice and
            // updateDevice do the same, and any new handler returning a DeviceDto should follow
            // suit.
            DeviceService.hideDevicePasswords(d);
            d.addLink(restLinkBuilder.getLink(uriInfo, d.getId()));
        }

        return result;
    }

    /** Retrieve device definitions as a CSV file.
     *
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return CSV file containing the device definitions.
     */
    @GET
    @Produces("text/csv")
    public Response getDevicesAsCsv(@Context UriInfo uriInfo) throws IOException {

        // This GET shares its path with getDevices. JAX-RS picks between them by the Accept
        // header: text/csv selects this one, JSON the other.
        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        String csvData = deviceService.exportToCsv(query);

        String title = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_DEVICES);
        String filename = title + ".csv";

        // The attachment disposition makes a browser save the body as a file. Its name is the
        // localized title plus ".csv", e.g. a title of "X" gives "X.csv".
        return Response.ok(csvData).header("Content-Disposition", "attachment; filename=" + filename).build();
    }

    /** Retrieve the definition of the device with the specified ID.
     *
     * @param deviceId the ID of the device to retrieve.
     * @param metricsStr (ignored) the "metrics" query parameter.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the requested device.
     */
    @GET
    @Path("/{device-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceDto getDevice(@PathParam("device-id") String deviceId, @QueryParam("metrics") String metricsStr, @Context UriInfo uriInfo) {

        DeviceDto d = deviceService.getDevice(deviceId);

        if (d == null) {
            throw new EntityNotFoundException("A device with the ID '" + deviceId + "' was not found.");
        }

        // This runs after the null check, so it only ever sees an existing device.
        DeviceService.hideDevicePasswords(d);

        d.addLink(restLinkBuilder.getLink(uriInfo, d.getId()));

        return d;
    }

    /** Update the device with the specified ID.
     *
     * @param deviceId the ID of the device to update.  This overrides the ID provided in the {@code device}
     *                 parameter.
     * @param device the definition of the updated device.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return the updated device.
     */
    @PUT
    @Path("/{device-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceDto updateDevice(@PathParam("device-id") String deviceId, @Valid DeviceDto device, @Context UriInfo uriInfo) {

        if (device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        // The path ID overrides any ID in the body and must be set before the service call, so the
        // update cannot be aimed at another device.
        device.setId(deviceId);

        // The flag is passed only on this single-device path; updateDevices hands its body to the
        // service without it.
        DeviceDto d = deviceService.updateDevice(device, true);

        DeviceService.hideDevicePasswords(d);

        d.addLink(restLinkBuilder.getLink(uriInfo, d.getId()));

        return d;
    }

    /** Create devices from a CSV file.
     *
     * @param deviceCsv the CSV file data.
     * @param validatePoints (optional) if {@code true}, the imported points are validated.
     * @return an array describing the outcome for each imported device row.
     */
    @PUT
    @Consumes("text/csv")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createDevicesFromCsv(String deviceCsv, @QueryParam("validatePoints") Boolean validatePoints) throws IOException {
        // A null body is rejected before the import. An empty string is passed through to the
        // service.
        if (deviceCsv == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_CSV);
        }

        // validatePoints is a Boolean, so an absent parameter arrives as null and counts as false.
        // createDevices uses a primitive, which JAX-RS already defaults to false.
        boolean valPoints = validatePoints == null ? false : validatePoints;
        return deviceService.importFromCsv(deviceCsv, valPoints);
    }

    /** Update the definition of the selected devices.
     *
     * <p>Devices to be updated are represented by the query parameters in {@code uriInfo}.
     *
     * @param device the definition of the updated device.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected device.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateDevices(@Valid DeviceDto device, @Context UriInfo uriInfo) {
        // This PUT shares its path with createDevicesFromCsv and is chosen when the request body
        // is JSON rather than text/csv.
        if (device == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        // Paging is left out, so the selection covers every matching device, not one page of them.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceService.updateDevices(device, query);
    }

    /** Create new devices.
     *
     * @param devices the definitions of the new devices.
     * @param sourceId (optional) the source ID passed on to the device service.
     * @param validatePoints if {@code true}, the points of the new devices are validated.
     * @param uriInfo (ignored) contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each given device.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto createDevices(@Valid List<DeviceDto> devices,
                                        @QueryParam("sourceId") String sourceId,
                                        @QueryParam("validatePoints") boolean validatePoints,
                                        @Context UriInfo uriInfo) {
        // Only a missing list is rejected. An empty list goes to the service, and the per-device
        // outcome comes back in the batch result.
        if (devices == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_NULL_DEFINITION);
        }

        return deviceService.createDevices(devices, sourceId, validatePoints);
    }

    /** Delete the device with the specified ID.
     *
     * @param deviceId the ID of the device to delete.
     */
    @DELETE
    @Path("/{device-id}")
    public void deleteDevice(@PathParam("device-id") String deviceId) {

        deviceService.deleteDevice(deviceId);
    }

    /** Delete the selected devices.
     *
     * <p>Devices to be deleted are represented by the query parameters in {@code uriInfo}.
     *
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected device.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto deleteDevices(@Context UriInfo uriInfo) {

        // No paging here either, so every device the filter matches is deleted, not one page of
        // them.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceService.deleteDevices(query);
    }

    /** Ping the device with the specified ID.
     *
     * @param deviceId the ID of the device to be pinged.
     * @return a 204 response.
     */
    @GET
    @Path("/{device-id}/ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pingDevice(@PathParam("device-id") String deviceId) {

        deviceService.pingDevice(deviceId);

        // Nothing is returned on success. A failed ping can only surface as an exception from the
        // service.
        return Response.status(204).build();
    }

    /** Force the specified device to be polled.
     *
     * @param deviceId the ID of the device to be polled.
     * @return a 204 response.
     */
    @GET
    @Path("/{device-id}/force-poll")
    @Produces(MediaType.APPLICATION_JSON)
    public Response forcePollDevice(@PathParam("device-id") String deviceId) {

        deviceService.forcePollDevice(deviceId);

        return Response.status(204).build();
    }

    /** Copy the point configuration of the specified device to all selected devices.
     *
     * @param templateDeviceId the ID of the source device from which the point configuration will be copied to the
     *                         selected devices.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected device.
     */
    @PUT
    @Path("/{device-id}/point-config")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto updateDevicesPointConfig(@PathParam("device-id") String templateDeviceId, @Context UriInfo uriInfo) {

        // The template comes from the path and the target devices from the query parameters,
        // unpaged.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceService.copyDevicePointConfig(query, templateDeviceId);
    }

    /** Copy the dashboard of the specified source device to all selected devices.
     *
     * @param sourceDeviceId the ID of the source device from which the dashboard will be copied to the selected devices.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return an array describing the outcome for each selected device.
     */
    @PUT
    @Path("/{device-id}/dashboard")
    @Produces(MediaType.APPLICATION_JSON)
    public BatchResultDto copyDeviceDashboard(@PathParam("device-id") String sourceDeviceId, @Context UriInfo uriInfo) {

        // As with point-config, the source is the path ID and the targets are every device the
        // query selects.
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(toSingleValueMap(uriInfo.getQueryParameters()));

        return deviceService.copyDeviceDashboard(query, sourceDeviceId);
    }

    /** Retrieve the points of the specified device.
     *
     * @param deviceId the ID of the device whose points should be retrieved.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a query result containing information about the points.
     */
    @GET
    @Path("/{device-id}/points")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<PointDto> getPoints(@PathParam("device-id") String deviceId, @Context UriInfo uriInfo) {

        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        // Links use the point resource's builder, so each one resolves under PointResource, not
        // under this device's path.
        QueryResult<PointDto> result = pointService.getPointsByDeviceId(deviceId, query);

        for (PointDto point : result.getResults()) {
            point.addLink(pointRestLinkBuilder.getLink(uriInfo, point.getId()));
        }

        return result;
    }

    /** Retrieves all circuits for the specified device.
     *
     * @param deviceId the ID of the device whose circuits should be retrieved.
     * @param uriInfo contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a query result containing information about the circuits.
     */
    @GET
    @Path("/{device-id}/circuits")
    @Produces(MediaType.APPLICATION_JSON)
    public QueryResult<CircuitDto> getCircuits(@PathParam("device-id") String deviceId, @Context UriInfo uriInfo) {

        Query query = QueryBuilder.buildFromRequestParameters(toSingleValueMap(uriInfo.getQueryParameters()));

        QueryResult<CircuitDto> result = circuitService.getCircuitsByDeviceId(deviceId, query);

        for (CircuitDto c : result.getResults()) {
            c.addLink(circuitRestLinkBuilder.getLink(uriInfo, c.getId()));
        }

        return result;
    }

    /** Optimize polling configuration for the specified device.
     *
     * @param deviceId the ID of the device to be optimized.
     * @param postBody optional parameters.
     * @param uriInfo (ignored) contextual information about the URI request that resulted in this method being executed.  This
     *                parameter is automatically injected.
     * @return a 204 response.
     */
    @POST
    @Path("/{device-id}/optimize-polling")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response optimizePolling(@PathParam("device-id") String deviceId, DeviceDto postBody, @Context UriInfo uriInfo) {
        // postBody is neither validated nor null-checked here; the doc marks it optional, and the
        // service receives whatever was sent.
        deviceService.optimizePolling(deviceId, postBody);

        return Response.status(204).build();
    }
}
