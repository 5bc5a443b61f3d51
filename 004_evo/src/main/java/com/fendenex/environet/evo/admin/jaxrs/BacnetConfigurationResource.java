/*
 * Serves the BACnet configuration as JSON under a versioned path such as /v3/bacnet-config. GET
 * returns what BacnetConfigurationService reports. PUT hands the request body to the same service
 * and returns its result. The injected service is the resource's only state, and Lombok's
 * @RequiredArgsConstructor wires it in through the constructor.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.admin.svc.BacnetConfigurationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST Services for Updating BACnet configurations.
 *
 */

@Controller
@Path("/{v: v\\d+}/bacnet-config")
@RequiredArgsConstructor
public class BacnetConfigurationResource {

    private final BacnetConfigurationService bacnetConfigService;

    /**
     * Get the Bacnet configuration information.
     *
     * @return BacnetConfigurationDto
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public BacnetConfigurationDto getNiagaraConfiguration() {
        return bacnetConfigService.getBacnetConfiguration();
    }

    /**
     * Update Bacnet configurations.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        // The response is the DTO the service returns, not the one sent in, so any values the
        // service changes or fills in are what the client sees.
        return bacnetConfigService.updateBacnetConfiguration(bacnetConfigurationDto);

    }

}
