/*
 * Reads and writes the BACnet network component at a fixed station ord, exchanging it as a DTO
 * over GET and PUT. Both methods resolve the network again through getBacnetNetwork and answer
 * through convertToDto. A PUT therefore returns the network's state after its changes, including
 * values it never writes. Times cross as milliseconds: convertToDto sends the poll frequency's
 * millis, and the update turns them back into a BRelTime.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.naming.BOrd;
import javax.baja.sys.BRelTime;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

/**
 * The station's BACnet network: its settings, the host adapters it may use, and its status.
 */
@Path("/bacnet-config")
public class BacnetConfigurationResource extends BaseResource
{
    /**
     * The ord is resolved on every request, and the cast in getBacnetNetwork expects the component
     * at this slot to be a BBacnetNetwork.
     */
    static final String BACNET_NETWORK_ORD = "station:|slot:/Drivers/BacnetNetwork";

    @GET
    public BacnetConfigurationDto getBacnetConfiguration()
    {
        return convertToDto(getBacnetNetwork());
    }

    /**
     * Settings left null stay as they are; the adapters, status and fault cause are the network's.
     */
    @PUT
    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto)
    {
        BBacnetNetwork network = getBacnetNetwork();
        // A null body changes nothing, and the current settings come back as a GET would return
        // them.
        if (bacnetConfigurationDto != null)
        {
            if (bacnetConfigurationDto.getPollFrequency() != null)
            {
                // The DTO carries milliseconds, the unit convertToDto reports, so 5000 becomes a
                // five second poll frequency.
                network.setPollFrequency(BRelTime.make(bacnetConfigurationDto.getPollFrequency()));
            }
            if (bacnetConfigurationDto.getObjectId() != null)
            {
                network.setObjectId(bacnetConfigurationDto.getObjectId());
            }
            if (bacnetConfigurationDto.getNetworkNumber() != null)
            {
                network.setNetworkNumber(bacnetConfigurationDto.getNetworkNumber());
            }
            if (bacnetConfigurationDto.getAdapter() != null)
            {
                // Only the adapter name is trimmed, so a name sent with surrounding blanks is
                // stored without them.
                network.setAdapter(bacnetConfigurationDto.getAdapter().trim());
            }
            if (bacnetConfigurationDto.getBacnetEnabled() != null)
            {
                network.setEnabled(bacnetConfigurationDto.getBacnetEnabled());
            }
        }
        return convertToDto(network);
    }

    private static BBacnetNetwork getBacnetNetwork()
    {
        // Resolves the ord against the running station; a component of another type at that slot
        // fails the cast with a ClassCastException.
        return (BBacnetNetwork) BOrd.make(BACNET_NETWORK_ORD).get();
    }

    private static BacnetConfigurationDto convertToDto(BBacnetNetwork network)
    {
        BacnetConfigurationDto bacnetConfigurationDto = new BacnetConfigurationDto();
        bacnetConfigurationDto.setBacnetEnabled(network.getEnabled());
        bacnetConfigurationDto.setPollFrequency(network.getPollFrequency().getMillis());
        bacnetConfigurationDto.setObjectId(network.getObjectId());
        bacnetConfigurationDto.setNetworkNumber(network.getNetworkNumber());
        bacnetConfigurationDto.setAdapter(network.getAdapter());
        bacnetConfigurationDto.setAdapters(network.getAdapters());
        bacnetConfigurationDto.setStatus(network.getStatus());
        bacnetConfigurationDto.setFaultCause(network.getFaultCause());
        return bacnetConfigurationDto;
    }
}
