/*
 * Exposes the web-application's general configuration as JSON under a versioned path such as
 * /v1/admin, where the {v: v\\d+} template accepts "v" followed by one or more digits. The GET and
 * the PUT both delegate to ConfigurationService. Each then passes the returned DTO through
 * hideConfigurationPasswords before sending it back.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST Services for basic housekeeping functions of the web-application
 */

@Controller
@Path("/{v: v\\d+}/admin")
@RequiredArgsConstructor
public class AdminResource {

    private final ConfigurationService configurationService;

    /**
     * Get the configuration information of the web-application
     *
     * @return ConfigurationDto
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public ConfigurationDto getConfiguration() {
        ConfigurationDto configurationDto = configurationService.getConfiguration();
        ConfigurationService.hideConfigurationPasswords(configurationDto);

        return configurationDto;
    }

    /**
     * Update the configuration information of the web-application
     *
     * @return ConfigurationDto
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public ConfigurationDto updateConfiguration(@Valid ConfigurationDto configurationDto) {
        // @Valid makes Bean Validation check the body before this call, so a systemName longer
        // than 255 characters is rejected before it reaches the service.
        ConfigurationDto updatedConfigurationDto = configurationService.updateConfiguration(configurationDto);
        // The updated result goes through the same password step as the GET, so both responses are
        // treated alike.
        ConfigurationService.hideConfigurationPasswords(updatedConfigurationDto);

        return updatedConfigurationDto;
    }
}
