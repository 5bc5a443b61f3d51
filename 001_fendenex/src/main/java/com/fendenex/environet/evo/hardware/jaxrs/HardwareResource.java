/*
 * Serves the "/hardware" REST resource by passing each request to the hardware, device and job
 * batch services, always with the shared EvoContext field. The list GET picks its source from the
 * protocol parameter: GDP discovery, an IP-SCAN job batch, or a paged database query. The CSV GET
 * reads the same database query. The connection-results GET merges a stored device's settings with
 * request overrides. The PUT methods apply a template hardware or a CSV body. Job batches and
 * hardware lists that getHardwareList and updateHardwareList return have their passwords hidden
 * before the response goes out.
 */
package com.fendenex.environet.evo.hardware.jaxrs;

import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareConnectionResults;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareList;
import com.fendenex.environet.evo.hardware.svc.GdpHardwareParams;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.hardware.svc.IpScanHardwareParams;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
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
 * As a Spring bean with no scope annotation, one instance serves all requests, so request data
 * travels only through method parameters and the thread-bound context, never through fields.
 */
@Controller
@Path("/hardware")
public class HardwareResource {

    /**
     * Injected once through the constructor. The scan batch from createIpScanJobBatch has its
     * passwords hidden by immediateJobBatchService, while device-update batches go through
     * jobBatchService.
     */
    private final HardwareService hardwareService;
    private final DeviceService deviceService;
    private final ImmediateJobBatchService immediateJobBatchService;
    private final JobBatchService jobBatchService;
    /**
     * The request's user principal is the thread's, set for each request by
     * RequestSessionTimeoutFilter.
     */
    private final EvoContext context = new EvoContext();

    public HardwareResource(HardwareService hardwareService, DeviceService deviceService,
            ImmediateJobBatchService immediateJobBatchService, JobBatchService jobBatchService) {
        this.hardwareService = hardwareService;
        this.deviceService = deviceService;
        this.immediateJobBatchService = immediateJobBatchService;
        this.jobBatchService = jobBatchService;
    }

    /**
     * Case-insensitive protocol selects one of four branches. GDP returns a discovered hardware
     * list. IP-SCAN without updateDevices returns a new scan job batch. IP-SCAN with
     * updateDevices=true returns an asynchronous update batch. A missing or blank protocol returns
     * the database list. For example, protocol=ip-scan&updateDevices=true takes the third branch.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHardwareList(@QueryParam("protocol") String protocol,
                                    @QueryParam("broadcastIps") List<String> broadcastIps,
                                    @QueryParam("useIPv6") boolean useIPv6,
                                    @QueryParam("macAddresses") List<String> macAddresses,
                                    @QueryParam("duration") Integer duration,
                                    @QueryParam("targetIps") String targetIps,
                                    @QueryParam("userName") String userName,
                                    @QueryParam("password") String password,
                                    @QueryParam("httpProtocol") String httpProtocol,
                                    @QueryParam("httpPort") Integer httpPort,
                                    @QueryParam("httpsPort") Integer httpsPort,
                                    @QueryParam("snmpPort") Integer snmpPort,
                                    @QueryParam("snmpVersion") String snmpVersion,
                                    @QueryParam("readCommunity") String readCommunity,
                                    @QueryParam("snmpUserName") String snmpUserName,
                                    @QueryParam("authProtocol") String authProtocol,
                                    @QueryParam("authPassword") String authPassword,
                                    @QueryParam("privacyProtocol") String privacyProtocol,
                                    @QueryParam("privacyPassword") String privacyPassword,
                                    @QueryParam("updateDevices") boolean updateDevices,
                                    @Context UriInfo info) {
        // Stays null in both IP-SCAN branches, so the password-hiding loop at the end runs only
        // for GDP and database results.
        HardwareList hardwareList = null;

        // A missing or blank protocol passes this check and reaches the database branch; any other
        // value, such as "SNMP", is rejected here before any service is called.
        if (protocol != null && !protocol.trim().isEmpty() &&
                !"GDP".equalsIgnoreCase(protocol) &&
                !"IP-SCAN".equalsIgnoreCase(protocol)) {
            throw new InvalidParameterException(String.format(
                    "Invalid httpProtocol parameter: '%s'. If set, must be one of: '%s' or '%s'.",
                    protocol, "GDP", "IP-SCAN"));
        }

        Response.ResponseBuilder builder;
        if ("GDP".equalsIgnoreCase(protocol)) {
            // Uses the non-paging builder over every query parameter, scan parameters included,
            // whereas the database branch uses the paging-aware builder.
            Query filterQuery = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(info.getQueryParameters()));
            // The defaults depend on useIPv6. Request values replace them only when given, and a
            // duration of zero or less keeps the default.
            GdpHardwareParams params = HardwareService.makeGdpHardwareDefaultParams(useIPv6);
            if (broadcastIps != null && !broadcastIps.isEmpty()) {
                params.setIpAddresses(getQueryParameterValues(broadcastIps));
            }
            if (macAddresses != null && !macAddresses.isEmpty()) {
                params.setMacAddresses(getQueryParameterValues(macAddresses));
            }
            if (duration != null && duration > 0) {
                params.setDuration(duration);
            }
            hardwareList = this.hardwareService.getGdpHardwareList(params, filterQuery, context);
            builder = Response.ok(hardwareList);
        } else if ("IP-SCAN".equalsIgnoreCase(protocol) && !updateDevices) {
            // Target IPs, user name and password are set unconditionally, null included, replacing
            // any defaults. Every other setting replaces its default only when non-blank, or
            // positive for ports.
            IpScanHardwareParams params = HardwareService.makeIpScanHardwareDefaultParams();
            params.setTargetIps(targetIps);
            params.setUserName(userName);
            params.setPassword(password);
            if (httpProtocol != null && !httpProtocol.trim().isEmpty()) {
                params.setHttpProtocolToUse(httpProtocol);
            }
            if (httpPort != null && httpPort > 0) {
                params.setHttpPort(httpPort);
            }
            if (httpsPort != null && httpsPort > 0) {
                params.setHttpsPort(httpsPort);
            }
            if (snmpPort != null && snmpPort > 0) {
                params.setSnmpPort(snmpPort);
            }
            if (snmpVersion != null && !snmpVersion.trim().isEmpty()) {
                params.setSnmpVersion(snmpVersion);
            }
            if (readCommunity != null && !readCommunity.trim().isEmpty()) {
                params.setReadCommunity(readCommunity);
            }
            if (snmpUserName != null && !snmpUserName.trim().isEmpty()) {
                params.setSnmpUserName(snmpUserName);
            }
            if (authProtocol != null && !authProtocol.trim().isEmpty()) {
                params.setAuthProtocol(authProtocol);
            }
            if (authPassword != null && !authPassword.trim().isEmpty()) {
                params.setAuthPassword(authPassword);
            }
            if (privacyProtocol != null && !privacyProtocol.trim().isEmpty()) {
                params.setPrivacyProtocol(privacyProtocol);
            }
            if (privacyPassword != null && !privacyPassword.trim().isEmpty()) {
                params.setPrivacyPassword(privacyPassword);
            }
            // The scan is not run inline; the response body is the job batch describing it rather
            // than a hardware list.
            JobBatchDto jobBatch = this.hardwareService.createIpScanJobBatch(params, context);
            // hide passwords in the returned job batch
            this.immediateJobBatchService.hidePasswords(jobBatch);
            builder = Response.ok(jobBatch);
        } else if ("IP-SCAN".equalsIgnoreCase(protocol) && updateDevices) {
            Query filterQuery = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(info.getQueryParameters()));
            // Returns as soon as the update batch exists; the devices change later as the batch
            // runs.
            JobBatchDto updateDevicesJobBatch = this.hardwareService.getIpScanHardwareAndUpdateDevicesAsync(filterQuery, context);
            // hide passwords in the returned job batch
            this.jobBatchService.hidePasswords(updateDevicesJobBatch);
            builder = Response.ok(updateDevicesJobBatch);
       } else {
            // The paging-aware builder is used here, so page parameters in the request limit the
            // database list, unlike the GDP filter above.
            Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(info.getQueryParameters()));
            hardwareList = this.hardwareService.getDatabaseHardwareList(query, context);
            builder = Response.ok(hardwareList);
        }
        // Runs after Response.ok because the builder holds this same list object, which is only
        // serialized when the response is written.
        if (hardwareList != null && hardwareList.getHardwareList() != null) {
            for (Hardware hardware : hardwareList.getHardwareList()) {
                DeviceService.hideDevicePasswords(hardware);
            }
        }
        return builder.build();
    }
    
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHardware(@PathParam("id") String id, @Context UriInfo info) {
        return Response.status(HttpServletResponse.SC_NOT_IMPLEMENTED)
                .entity("Not implemented")
                .type(MediaType.TEXT_PLAIN)
                .build();
    }

    /**
     * Settings take precedence in this order: transport and SNMP version defaults, then the stored
     * device's network, HTTP and SNMP configuration, then non-blank or positive request values.
     * For example, a device stored with SNMP port 161 and a request with snmpPort=1161 is probed
     * on 1161.
     */
    @GET
    @Path("/{hardware-id}/connection-results")
    @Produces(MediaType.APPLICATION_JSON)
    public HardwareConnectionResults getHardwareConnectionResults(
            @PathParam("hardware-id") String hardwareId,
            @QueryParam("macAddress") String macAddress,
            @QueryParam("userName") String userName,
            @QueryParam("password") String password,
            @QueryParam("httpProtocol") String httpProtocol,
            @QueryParam("httpPort") Integer httpPort,
            @QueryParam("httpsPort") Integer httpsPort,
            @QueryParam("snmpPort") Integer snmpPort,
            @QueryParam("snmpVersion") String snmpVersion,
            @QueryParam("readCommunity") String readCommunity,
            @QueryParam("snmpUserName") String snmpUserName,
            @QueryParam("authProtocol") String authProtocol,
            @QueryParam("authPassword") String authPassword,
            @QueryParam("privacyProtocol") String privacyProtocol,
            @QueryParam("privacyPassword") String privacyPassword) {
        // Built directly rather than from makeIpScanHardwareDefaultParams, so only transport and
        // SNMP version get defaults here; the HTTP protocol default is applied further down only
        // if nothing else set it.
        IpScanHardwareParams params = new IpScanHardwareParams();

        // defaults... may be overridden below
        params.setTransport(DeviceService.DEFAULT_SNMP_TRANSPORT.name());
        params.setSnmpVersion(DeviceService.DEFAULT_SNMP_VERSION.name());

        // A hardwareId that is no device's id is checked as an IP address; one that is neither is
        // refused.
        Device device = this.deviceService.getDeviceById(hardwareId, context);
        if (device != null) {
            // found by its id
        } else if (NetworkUtils.ipAddressIsValid(hardwareId)) {
            device = this.deviceService.getDeviceByIpAddress(hardwareId, context);
        } else {
            throw new InvalidParameterException(hardwareId + " is not a valid IP Address.");
        }
        // Each of the device's network, HTTP and SNMP sub-configurations may be null and is then
        // skipped, leaving the defaults above. The stored MAC address is used only when the
        // request gave none.
        if (device != null) {
            if (device.getNetworkConfig() != null) {
                params.setTargetIps(device.getNetworkConfig().getIpAddress());
                if (macAddress == null || macAddress.trim().isEmpty()) {
                    macAddress = device.getNetworkConfig().getMacAddress();
                }
            }
            if (device.getHttpConfig() != null) {
                params.setHttpPort(device.getHttpConfig().getHttpPort());
                params.setHttpsPort(device.getHttpConfig().getHttpsPort());
                params.setHttpProtocolToUse(device.getHttpConfig().getProtocolToUse());
            }
            if (device.getSnmpConfig() != null) {
                params.setSnmpPort(device.getSnmpConfig().getPort());
                // Replaces the default version set above with whatever the device stores; only a
                // non-blank snmpVersion in the request can change it afterwards.
                params.setSnmpVersion(device.getSnmpConfig().getSnmpVersion());
                params.setReadCommunity(device.getSnmpConfig().getReadCommunity());
                // SNMPv3 user settings are copied only when the device has a read user; otherwise
                // they stay unset unless the request supplies them.
                if (device.getSnmpConfig().getSnmpV3ReadUser() != null) {
                    params.setSnmpUserName(device.getSnmpConfig().getSnmpV3ReadUser().getUserName());
                    params.setAuthProtocol(device.getSnmpConfig().getSnmpV3ReadUser().getAuthProtocol());
                    params.setAuthPassword(device.getSnmpConfig().getSnmpV3ReadUser().getAuthPassword());
                    params.setPrivacyProtocol(device.getSnmpConfig().getSnmpV3ReadUser().getPrivacyProtocol());
                    params.setPrivacyPassword(device.getSnmpConfig().getSnmpV3ReadUser().getPrivacyPassword());
                }
            }
        } else {
            // not a known device, but a valid IP address
            params.setTargetIps(hardwareId);
        }

        // allow overrides of any settings
        if (userName != null && !userName.trim().isEmpty()) {
            // User name and password come only from the request; nothing copied from the device
            // sets them.
            params.setUserName(userName);
        }
        if (password != null && !password.trim().isEmpty()) {
            params.setPassword(password);
        }
        // The request value wins. Otherwise the device's protocol is kept. If both are blank,
        // DEFAULT_HTTP_PROTOCOL_TO_USE applies, for example when an unknown IP address is given
        // with no httpProtocol.
        if (httpProtocol != null && !httpProtocol.trim().isEmpty()) {
            params.setHttpProtocolToUse(httpProtocol);
        } else if (params.getHttpProtocolToUse() == null || params.getHttpProtocolToUse().trim().isEmpty()) {
            params.setHttpProtocolToUse(DeviceService.DEFAULT_HTTP_PROTOCOL_TO_USE.name());
        }
        // Zero or negative ports are ignored, so the device's stored port, or the unset value,
        // remains.
        if (httpPort != null && httpPort > 0) {
            params.setHttpPort(httpPort);
        }
        if (httpsPort != null && httpsPort > 0) {
            params.setHttpsPort(httpsPort);
        }
        if (snmpPort != null && snmpPort > 0) {
            params.setSnmpPort(snmpPort);
        }
        if (snmpVersion != null && !snmpVersion.trim().isEmpty()) {
            params.setSnmpVersion(snmpVersion);
        }
        if (readCommunity != null && !readCommunity.trim().isEmpty()) {
            params.setReadCommunity(readCommunity);
        }
        if (snmpUserName != null && !snmpUserName.trim().isEmpty()) {
            params.setSnmpUserName(snmpUserName);
        }
        if (authProtocol != null && !authProtocol.trim().isEmpty()) {
            params.setAuthProtocol(authProtocol);
        }
        if (authPassword != null && !authPassword.trim().isEmpty()) {
            params.setAuthPassword(authPassword);
        }
        if (privacyProtocol != null && !privacyProtocol.trim().isEmpty()) {
            params.setPrivacyProtocol(privacyProtocol);
        }
        if (privacyPassword != null && !privacyPassword.trim().isEmpty()) {
            params.setPrivacyPassword(privacyPassword);
        }

        // The MAC address is passed separately from the params. It may still be null or blank when
        // neither the request nor the device supplied one.
        return this.hardwareService.getHardwareConnectionResults(params, macAddress);
    }

    /**
     * Returns a list of hardware in CSV format.
     *
     * @param info  used for query parameters
     * @return  the CSV as a downloadable file
     */
    @GET
    @Produces("text/csv")
    public Response getHardwareListAsCsv(@Context UriInfo info) throws IOException {
        // Uses the same paging-aware query as the database list. The Content-Disposition header
        // makes clients save the body as hardware.csv rather than display it.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(info.getQueryParameters()));
        String filename = "hardware.csv";
        return Response.ok(this.hardwareService.getHardwareListAsCsv(query, context))
                .header(javax.ws.rs.core.HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + filename)
                .build();
    }

    /**
     * Modifies all entities in the list by applying the properties of the Hardware/entity template to the corresponding
     * field(s) of every Hardware/entity in the list, effectively applying a batch update.
     *
     * @param templateHardware  the hardware/entity template whose values may be applied to the entity(ies) in the
     *                          database, depending upon batchMode
     * @param batchUpdateListMode   the batch mode, which corresponds to a {@link DeviceService.BatchUpdateListMode}
     *                              value; if null, defaults to UPDATE
     * @param protocol  either GDP or IP-SCAN, used to retrieve the list of hardware/entities
     * @param broadcastIps  UDP broadcast IP(s) for GDP protocol
     * @param useIPv6  whether to use IPv6 for GDP protocol
     * @param duration  duration for GDP protocol
     * @param increment  how much to increment IP address to be applied to the matching IP address mask
     * @param incrementSystemLabel  how much to increment System Label
     * @param info  convey query parameters
     * @return  the Job Batch handling this update
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto updateHardwareList(Hardware templateHardware,
                                       @QueryParam("batchUpdateListMode") String batchUpdateListMode,
                                       @QueryParam("protocol") String protocol,
                                       @QueryParam("broadcastIps") List<String> broadcastIps,
                                       @QueryParam("useIPv6") boolean useIPv6,
                                       @QueryParam("duration") Integer duration,
                                       @QueryParam("ipAddressIncrement") @DefaultValue("1") int increment,
                                       @QueryParam("incrementSystemLabel") Integer incrementSystemLabel,
                                       @Context UriInfo info) {
        // Assigned only in the valid-mode branch; every other path throws before it is read.
        final JobBatchDto jobBatch;
        if (templateHardware == null) {
            throw new InvalidParameterException("Hardware definition is invalid.");
        }
        Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(info.getQueryParameters()));
        // A missing or blank mode becomes UPDATE, so only a non-blank value that lookup cannot
        // match reaches the exception below.
        if (batchUpdateListMode == null || batchUpdateListMode.trim().isEmpty()) {
            batchUpdateListMode = DeviceService.BatchUpdateListMode.UPDATE.name();
        }
        final DeviceService.BatchUpdateListMode mode = DeviceService.BatchUpdateListMode.lookup(batchUpdateListMode);
        if (mode != null) {
            // Protocol and discovery parameters are passed through unchecked here, unlike in
            // getHardwareList. The IP increment is 1 when ipAddressIncrement is absent, from
            // @DefaultValue.
            jobBatch = this.hardwareService.updateHardwareListFromTemplate(templateHardware, mode, protocol,
                    broadcastIps, useIPv6, duration, increment, incrementSystemLabel, query, this.context);
        } else {
            throw new InvalidParameterException(String.format("Batch update list mode is invalid: %s", batchUpdateListMode));
        }

        // hide passwords in the returned job batch
        this.jobBatchService.hidePasswords(jobBatch);

        return jobBatch;
    }

    /**
     * Answers 202 Accepted with no body once the service call returns. A null body is rejected,
     * but an empty string is handed to the service as is.
     */
    @PUT
    @Consumes("text/csv")
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateHardwareFromCsv(String csv) throws IOException {
        final Response response;
        if (csv != null) {
            this.hardwareService.updateHardwareListFromCsv(csv, this.context);
            response = Response.accepted().build();
        } else {
            throw new InvalidParameterException("Hardware CSV is invalid.");
        }
        return response;
    }

    // helpers
    private List<String> getQueryParameterValues(List<String> list) {
        List<String> values = null;
        if (list != null) {
            values = new ArrayList<String>();
            for (String str : list) {
                if (str != null) {
                    String [] vals = str.split(",");
                    for (String val : vals) {
                        values.add(val.trim());
                    }
                }
            }
        }
        return values;
    }
}
