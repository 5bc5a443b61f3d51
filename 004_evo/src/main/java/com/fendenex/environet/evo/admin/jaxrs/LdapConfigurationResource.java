/*
 * Reads and updates the LDAP configuration as JSON under a versioned path such as /v1/ldap-config.
 * Both operations delegate to LdapConfigurationService, and the injected service is the only state
 * the resource holds. Lombok's @RequiredArgsConstructor supplies the service through the
 * constructor.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.admin.svc.LdapConfigurationService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST Services for updating LDAP configurations.
 *
 */

@Controller
@Path("/{v: v\\d+}/ldap-config")
@RequiredArgsConstructor
public class LdapConfigurationResource {

    private final LdapConfigurationService ldapConfigService;

    /**
     * Get the LDAP configuration information.
     *
     * @return LdapConfigurationDto
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public LdapConfigurationDto getLdapConfiguration() {
        // Returned as is; under standard JAX-RS handling, a null entity from a resource method
        // produces a 204 No Content response.
        LdapConfigurationDto ldapConfigurationDto = ldapConfigService.getLdapConfiguration();

        return ldapConfigurationDto;
    }

    /**
     * Update LDAP configurations.
     */
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        // The parameter is reassigned to the service's result, so the response shows what the
        // service produced rather than the raw request body.
        ldapConfigurationDto = ldapConfigService.updateLdapConfiguration(ldapConfigurationDto);

        return ldapConfigurationDto;
    }

}
