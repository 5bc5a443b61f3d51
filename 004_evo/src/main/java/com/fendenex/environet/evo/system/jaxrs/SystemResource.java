/*
 * Serves system status as JSON at /v{n}/system-status, turning the optional timesince query value,
 * an ISO 8601 string, into a date before asking SystemService.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.system.jaxrs.dto.SystemStatusDto;
import com.fendenex.environet.evo.system.svc.SystemService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/system-status")
@AllArgsConstructor
public class SystemResource {

    private final SystemService systemService;

        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public SystemStatusDto getSystemStatus(@QueryParam("timesince") String timesince) {
            return systemService.getSystemStatus(DateTimeUtils.getDateFromIso8601String(timesince));
        }
}
