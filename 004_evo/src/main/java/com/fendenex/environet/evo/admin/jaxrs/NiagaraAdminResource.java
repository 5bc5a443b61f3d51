/*
 * Exposes the Niagara server configuration as JSON under a versioned path such as
 * /v2/niagara-admin. GET returns whatever NiagaraConfigurationService supplies. PUT forwards the
 * request body to that service and returns the service's result instead of the body that was sent.
 * The injected service is the only state held, and it is wired in through the Lombok-generated
 * constructor.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.svc.NiagaraConfigurationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST Services for updating Niagara server configurations.
 *
 */

@Controller
@Path("/{v: v\\d+}/niagara-admin")
@RequiredArgsConstructor
public class NiagaraAdminResource {

    private final NiagaraConfigurationService niagaraConfigService;

    /**
     * Get the Niagara configuration information.
     *
     * @return NiagaraConfigurationDto
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public NiagaraConfigurationDto getNiagaraConfiguration() {
        // The service's DTO is serialized as it stands, with no extra processing in this resource.
        return niagaraConfigService.getNiagaraConfiguration();
    }

    /**
     * Update Niagra configurations.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto niagaraConfigurationDto) {
        return niagaraConfigService.updateNiagaraConfiguration(niagaraConfigurationDto);
    }

}
