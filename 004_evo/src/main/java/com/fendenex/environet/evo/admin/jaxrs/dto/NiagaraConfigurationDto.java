package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's administration settings. Boxed, so that an update leaves the settings it does not
 * give (null) as they are.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NiagaraConfigurationDto {

    /**
     * Whether the station saves itself every stationAutoSaveFrequency.
     */
    private Boolean stationAutoSaveEnabled;

    /**
     * Time between automatic saves, in milliseconds.
     */
    private Long stationAutoSaveFrequency;

    /**
     * Number of earlier saves the station keeps as backups.
     */
    private Integer stationSaveBackupCount;

    /**
     * Whether the station may be restarted (the RESTART station action).
     */
    private Boolean allowStationRestart;
}
