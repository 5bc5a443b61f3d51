package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

import lombok.Data;

/**
 * One job of a job batch. Each batch type has its own subclass with the job's details; the id is
 * the id of the stored job.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({BackupJobDto.class, ValidatePointsJobDto.class, HardwareScanJob.class, HardwareUpdateJob.class,
        FirmwareUpdateJob.class, IpScanJob.class})
public class JobDto {

    private String id;

    private String createdBy;

    /**
     * Name of a JobStatus constant.
     */
    private String status;

    /**
     * Outcome or progress message of the job.
     */
    private String message;

    /**
     * When the status last changed.
     */
    private Date statusTime;

    /**
     * Jobs of one group run one after the other; null runs the job on its own.
     */
    private String sequentialProcessingGroup;
}
