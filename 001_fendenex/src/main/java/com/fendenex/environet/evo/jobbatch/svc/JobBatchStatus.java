package com.fendenex.environet.evo.jobbatch.svc;

public enum JobBatchStatus {
    /**
     * Job batch is waiting to start.
     */
    PENDING,

    /**
     * Job batch is processing
     */
    IN_PROGRESS,

    /**
     * Job batch is being stopped.
     */
    STOPPING,

    /**
     * Job batch is being terminated.
     */
    TERMINATING,

    /**
     * Job batch is finished.
     */
    COMPLETE,
    ;

    /**
     * find the enum matching a string
     *
     * @param s string
     * @return enum (could be null)
     */
    public static JobBatchStatus lookup(String s) {
        JobBatchStatus jobBatchStatus = null;
        if (s != null) {
            try {
                // Matching ignores case, so "in_progress" gives IN_PROGRESS. A name matching no
                // constant makes valueOf throw, which is swallowed, leaving null.
                jobBatchStatus = JobBatchStatus.valueOf(s.toUpperCase());
            } catch (Throwable t) {
                // do nothing
            }
        }
        return jobBatchStatus;
    }
}
