/*
 * Reads and changes the station's save and restart settings with a GET and a PUT on one station
 * route, sent through NiagaraClient, and keeps no state besides the client. The update marshals
 * the DTO as the PUT body, wraps a JAXBException in DataSourceException, and returns the station's
 * reply parsed as NiagaraConfigurationDto.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The station's own administration settings (saving and restarting), kept by the station and
 * read and changed through its {@code /niagara-config} route.
 */
@Service
public class NiagaraConfigurationService {

    static final String NIAGARA_CONFIG_PATH = "/niagara-config";

    private final NiagaraClient niagaraClient;

    public NiagaraConfigurationService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public NiagaraConfigurationDto getNiagaraConfiguration() {
        // A plain GET with no body.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(NIAGARA_CONFIG_PATH).build();
        return niagaraClient.sendRequest(niagaraRequestDto, NiagaraConfigurationDto.class);
    }

    /**
     * Settings left null keep their value, so a partial update changes only what it gives.
     *
     * @return the settings as the station keeps them after the update
     */
    public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto niagaraConfigurationDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            // Nothing is checked locally, so values such as the save frequency or the backup count
            // reach the station unchecked, and only the station can reject them.
            niagaraRequestDto = NiagaraRequestBuilder.put(NIAGARA_CONFIG_PATH)
                    .entity(niagaraConfigurationDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling station configuration", e);
        }
        return niagaraClient.sendRequest(niagaraRequestDto, NiagaraConfigurationDto.class);
    }
}
