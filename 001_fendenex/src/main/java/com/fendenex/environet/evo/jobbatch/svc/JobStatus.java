package com.fendenex.environet.evo.jobbatch.svc;

public enum JobStatus
{
    /**
     * Job is waiting to start
     */
    PENDING,
    
    /**
     * Job is executing
     */
    IN_PROGRESS,
    
    /**
     * Job was cancelled
     */
    CANCELLED,
    
    /**
     * Job failed
     */
    FAILED,
    
    /**
     * Job finished successfully
     */
    SUCCESSFUL,
    ;
    
    /**
     * find the enum matching a string
     * 
     * @param s string
     * @return enum (could be null)
     */
    public static JobStatus lookup(String s)
    {
        JobStatus jobStatus = null;
        
        if (s != null)
        {
            try
            {
                // Case-insensitive match: "cancelled" gives CANCELLED. A name matching no constant
                // throws inside valueOf and leaves the result null.
                jobStatus = JobStatus.valueOf(s.toUpperCase());
            }
            catch (Throwable t)
            {
                // do nothing
            }
        }
        
        return jobStatus;
    }
}
