/*
 * Reads and writes the station's LDAP settings with a GET and a PUT on one station route, sent
 * through NiagaraClient; the service keeps no state of its own. The update marshals the DTO as the
 * PUT body, wraps a JAXBException in DataSourceException, and returns the station's reply parsed
 * as LdapConfigurationDto.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The station's LDAP authentication settings, kept by the station and read and changed through its
 * {@code /ldap-config} route. The station never gives the connection password back.
 */
@Service
public class LdapConfigurationService {

    static final String LDAP_CONFIG_PATH = "/ldap-config";

    private final NiagaraClient niagaraClient;

    public LdapConfigurationService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public LdapConfigurationDto getLdapConfiguration() {
        // A plain GET with no body.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(LDAP_CONFIG_PATH).build();
        return niagaraClient.sendRequest(niagaraRequestDto, LdapConfigurationDto.class);
    }

    /**
     * Settings left null keep their value, so an update without a password keeps the stored one.
     *
     * @return the settings as the station keeps them after the update
     */
    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // Nothing is checked locally: the DTO, partial or not, goes to the station as it is,
            // and any rejection comes back from the station through the client.
            niagaraRequestDto = NiagaraRequestBuilder.put(LDAP_CONFIG_PATH)
                    .entity(ldapConfigurationDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling LDAP configuration", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, LdapConfigurationDto.class);
    }
}
