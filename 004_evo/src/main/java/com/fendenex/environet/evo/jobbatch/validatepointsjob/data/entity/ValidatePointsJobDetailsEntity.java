/*
 * Maps a validate-points job's device id, name and IP address to validate_points_job_details,
 * alongside what JobDetailsEntity holds; ValidatePointsJobDto carries the same three fields.
 */
package com.fendenex.environet.evo.jobbatch.validatepointsjob.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The details of one validate-points job: the device it works on.
 */
@Entity
@Table(name = "validate_points_job_details")
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class ValidatePointsJobDetailsEntity extends JobDetailsEntity {

    private String deviceId;

    private String name;

    private String ipAddress;
}
