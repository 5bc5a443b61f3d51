/*
 * Base for per-job detail entities. Each subclass's table gets a required job_batch_id link to a
 * batch and a required job_id link to one job.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Job details.
 */
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
@MappedSuperclass
public abstract class JobDetailsEntity extends BaseIdentifierEntity {
    /**
     * Uses the same job_batch_id column name as the join column for jobs in JobBatchEntity.
     */
    @ManyToOne
    @JoinColumn(name = "job_batch_id", nullable = false)
    private JobBatchEntity jobBatch;

    @OneToOne
    @JoinColumn(name = "job_id", nullable = false)
    private JobEntity job;
}
