/*
 * Maps a row of the job_batch table: type, name, status, an acknowledged flag and the batch's
 * owned jobs. The named graph lets queries fetch the jobs with the batch.
 */
package com.fendenex.environet.evo.jobbatch.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The type Job batch entity.
 */
@Entity
@Table(name = "job_batch")
@NamedEntityGraph(name = "graph.JobBatchEntity.jobs", attributeNodes = @NamedAttributeNode("jobs"))
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class JobBatchEntity extends BaseEntity {
    /**
     * Stored as the enum constant's name, so renaming a JobBatchType constant breaks rows already
     * saved.
     */
    @Enumerated(value = EnumType.STRING)
    private JobBatchType batchType;

    private String batchName;

    @Enumerated(value = EnumType.STRING)
    private JobBatchStatus status;
    /**
     * Batches with false here are the ones HibernateJobBatchDao.findUnacknowledged returns.
     */
    private boolean acknowledged;

    /**
     * Saves and deletes cascade to the jobs, and a job dropped from this list is deleted. Each job
     * row's non-null job_batch_id holds this batch's id.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "job_batch_id", referencedColumnName = "id", nullable = false)
    private List<JobEntity> jobs;
}
