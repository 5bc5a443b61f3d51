package com.fendenex.environet.evo.jobbatch.svc;

/**
 * Enumeration to represent the type of job batch represented by a job batch id.
 */
public enum JobBatchType {

    /**
     * Job batch that performs a backup.
     */
    BACKUP,

    /**
     * Job batch that validates points.
     */
    VALIDATE_POINTS

}
