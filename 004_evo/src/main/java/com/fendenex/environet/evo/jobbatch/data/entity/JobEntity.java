/*
 * Maps one job's creator, status, message, status time and sequencing group to the job table. Its
 * id comes from BaseIdentifierEntity, and no field here points to the job's batch or its details.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One job of a job batch. The batch owns the job_batch_id column (JobBatchEntity.jobs); the
 * details of the job live in the table of its batch type, which refers to this row.
 */
@Entity
@Table(name = "job")
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class JobEntity extends BaseIdentifierEntity {

    private String createdBy;

    /**
     * Stored as the constant's name.
     */
    @Enumerated(value = EnumType.STRING)
    private JobStatus status;

    /**
     * At most 255 characters; longer messages are cut before they are stored.
     */
    private String message;

    /**
     * When the status last changed, in epoch milliseconds.
     */
    private long statusTime;

    /**
     * Jobs of one group run one after the other; null runs the job on its own.
     */
    private String exclusiveGroupName;
}
