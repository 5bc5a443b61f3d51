/*
 * Reads and updates HTTPS settings as JSON at /v{n}/https-config through HttpsConfigService. An
 * update rejects a missing body up front, then turns the service result into a status: the new
 * config with 200 when one comes back, or an empty 202 when the service returns null.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.system.jaxrs.dto.HttpsConfigDto;
import com.fendenex.environet.evo.system.svc.HttpsConfigService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/https-config")
@AllArgsConstructor
public class HttpsConfigResource {

    private final HttpsConfigService httpsConfigService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public HttpsConfigDto getHttpsConfig() {
        return httpsConfigService.getHttpsConfig();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateHttpsConfig(HttpsConfigDto httpsConfigDto, @Context UriInfo uriInfo) {
        Response response;
        // An empty PUT body arrives as null, and rejecting it here keeps null from reaching the
        // service and reports the HTTPS_CONFIG_NULL_DTO key.
        if (null == httpsConfigDto) {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_NULL_DTO);
        }
        HttpsConfigDto updatedConfig = httpsConfigService.updateHttpsConfig(httpsConfigDto);
        if (null != updatedConfig) {
            response = Response.ok(updatedConfig).build();
        } else {
            // A 202 carries no body and tells the client the change was accepted without a config
            // to return.
            response = Response.accepted().build();
        }
        return response;
    }

}
