/*
 * Reads and changes the station's BACnet network settings with a GET and a PUT on one station
 * route, both sent through the shared NiagaraClient. The update checks the network number and
 * object id ranges first, so an out-of-range value fails with InvalidParameterException before any
 * request is built. The DTO is then marshaled into the PUT body, and the station's reply comes
 * back as the result. A marshaling failure is rethrown as DataSourceException. The service keeps
 * no state besides the client.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Service;

/**
 * The station's BACnet network: its settings, the adapters it may use, and its status, read and
 * changed through the station's {@code /bacnet-config} route.
 */
@Service
public class BacnetConfigurationService {

    static final String BACNET_CONFIG_PATH = "/bacnet-config";

    private final NiagaraClient niagaraClient;

    public BacnetConfigurationService(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    public BacnetConfigurationDto getBacnetConfiguration() {
        // A plain GET with no body; the client parses the reply as a BacnetConfigurationDto.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get(BACNET_CONFIG_PATH).build();
        return niagaraClient.sendRequest(niagaraRequestDto, BacnetConfigurationDto.class);
    }

    /**
     * Settings left null keep their value; the adapter list, status and fault cause are the
     * station's and are not changed.
     *
     * @return the network as the station has it after the update
     * @throws InvalidParameterException if the network number is not within 1 to 65535 or the
     *         object id not within 0 to 4194302
     */
    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        // A null DTO skips both checks and goes on to the builder as the entity.
        if (bacnetConfigurationDto != null) {
            // A null network number is not checked, so a partial update passes. Otherwise the
            // bounds are inclusive: 0 or 65536 throws, while 1 and 65535 pass.
            if (bacnetConfigurationDto.getNetworkNumber() != null
                    && (bacnetConfigurationDto.getNetworkNumber() < 1 || bacnetConfigurationDto.getNetworkNumber() > 65535)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_NETWORK_NUMBER);
            }
            // The bounds are inclusive here too: 0 and 4194302 pass, while -1 or 4194303 throws.
            if (bacnetConfigurationDto.getObjectId() != null
                    && (bacnetConfigurationDto.getObjectId() < 0 || bacnetConfigurationDto.getObjectId() > 4194302)) {
                throw new InvalidParameterException(MessageKeys.BACNET_INVALID_OBJECT_ID);
            }
        }
        NiagaraRequestDto niagaraRequestDto;
        try {
            // Marshaling the entity may throw the checked JAXBException, so it is wrapped and
            // callers only see runtime exceptions.
            niagaraRequestDto = NiagaraRequestBuilder.put(BACNET_CONFIG_PATH)
                    .entity(bacnetConfigurationDto)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling BACnet configuration", e);
        }
        // The returned settings are the station's reply, not the DTO that was sent.
        return niagaraClient.sendRequest(niagaraRequestDto, BacnetConfigurationDto.class);
    }
}
