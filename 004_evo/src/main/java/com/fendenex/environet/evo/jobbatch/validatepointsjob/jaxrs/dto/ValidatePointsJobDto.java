/*
 * Carries a validate-points job with the device's id, shown name and IP address on top of JobDto's
 * fields; JobBatchDto's deserializer reads VALIDATE_POINTS jobs from JSON as this class.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The job that applies a device's template to its points and validates them on the device.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidatePointsJobDto extends JobDto {

    private String deviceId;

    /**
     * "Location Device", the names shown for the job.
     */
    private String name;

    private String ipAddress;
}
