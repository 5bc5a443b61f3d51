/*
 * Maps a backup job's details to the backup_job_details table, adding the backup's file name and
 * the histories flag to what JobDetailsEntity already holds.
 */
package com.fendenex.environet.evo.jobbatch.backupjob.data.entity;

import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The details of one backup job: the backup it writes.
 */
@Entity
@Table(name = "backup_job_details")
@Setter
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class BackupJobDetailsEntity extends JobDetailsEntity {

    /**
     * File name of the backup zip, in the backups location.
     */
    private String backupName;

    /**
     * Copied to and from BackupJobDto.includeHistories by BackupJobDetailsService.
     */
    private boolean includeHistories;
}
