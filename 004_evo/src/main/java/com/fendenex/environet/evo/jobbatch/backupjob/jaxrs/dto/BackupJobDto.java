package com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The job of a backup batch.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupJobDto extends JobDto {

    /**
     * Name of the backup to write; also the name of its batch.
     */
    private String backupName;

    /**
     * Whether the station's history files (.hdb) go into the backup; without them it is much
     * smaller.
     */
    private boolean includeHistories;
}
