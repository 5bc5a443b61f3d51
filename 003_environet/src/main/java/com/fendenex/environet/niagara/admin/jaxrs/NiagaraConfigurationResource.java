/*
 * Reads and partly updates the platform service's station save and restart settings, obtained
 * through Environet.getSystemService on each request. A PUT applies each non-null DTO field to the
 * service. It then answers through the same convertToDto as a GET, so the reply shows the settings
 * as stored. The auto-save frequency crosses as milliseconds and is rebuilt as a BRelTime.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.niagara.jaxrs.BaseResource;
import com.tridium.platform.BSystemPlatformService;

import javax.baja.sys.BRelTime;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

/**
 * The station's administration settings, kept by its platform service: auto-save, the number of
 * save backups, and whether the station may be restarted.
 */
@Path("/niagara-config")
public class NiagaraConfigurationResource extends BaseResource
{
    @GET
    public NiagaraConfigurationDto getNiagaraConfiguration()
    {
        return convertToDto(Environet.getSystemService());
    }

    /**
     * Settings left null stay as they are.
     */
    @PUT
    public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto niagaraConfigurationDto)
    {
        BSystemPlatformService platformService = Environet.getSystemService();
        // No body means no change, and the current settings are returned.
        if (niagaraConfigurationDto != null)
        {
            if (niagaraConfigurationDto.getStationAutoSaveFrequency() != null)
            {
                // Milliseconds, as convertToDto reports them, so 300000 is stored as a five minute
                // auto-save frequency.
                platformService.setStationAutoSaveFrequency(BRelTime.make(niagaraConfigurationDto.getStationAutoSaveFrequency()));
            }
            // The frequency and the enabled flag are independent, so sending only one of them
            // keeps the other.
            if (niagaraConfigurationDto.getStationAutoSaveEnabled() != null)
            {
                platformService.setIsStationAutoSaveEnabled(niagaraConfigurationDto.getStationAutoSaveEnabled());
            }
            if (niagaraConfigurationDto.getStationSaveBackupCount() != null)
            {
                platformService.setStationSaveBackupCount(niagaraConfigurationDto.getStationSaveBackupCount());
            }
            if (niagaraConfigurationDto.getAllowStationRestart() != null)
            {
                platformService.setAllowStationRestart(niagaraConfigurationDto.getAllowStationRestart());
            }
        }
        return convertToDto(platformService);
    }

    /**
     * Every value is read from the service itself, not echoed from the request DTO.
     */
    private static NiagaraConfigurationDto convertToDto(BSystemPlatformService platformService)
    {
        NiagaraConfigurationDto niagaraConfigurationDto = new NiagaraConfigurationDto();
        niagaraConfigurationDto.setStationAutoSaveEnabled(platformService.getIsStationAutoSaveEnabled());
        niagaraConfigurationDto.setStationAutoSaveFrequency(platformService.getStationAutoSaveFrequency().getMillis());
        niagaraConfigurationDto.setStationSaveBackupCount(platformService.getStationSaveBackupCount());
        niagaraConfigurationDto.setAllowStationRestart(platformService.getAllowStationRestart());
        return niagaraConfigurationDto;
    }
}
