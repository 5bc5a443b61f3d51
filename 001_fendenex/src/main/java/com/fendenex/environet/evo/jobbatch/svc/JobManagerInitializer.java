package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Runs at startup to settle batches left over from a previous run before any new work is queued.
 */
public class JobManagerInitializer {
    /**
     * Initialize the job manager.  This method will change the status of in-progress, stopping and terminating job batches to "complete" and their
     * pending or in-progress jobs to "cancelled", then add the pending job batches to the job manager if it is enabled.
     */
    public static void initialize() {
        final JobBatchService jobBatchService = new JobBatchService();
        final HibernateJobBatchDao jobBatchDao = new HibernateJobBatchDao();
        List<JobBatchDto> pendingJobBatchDtoList = new ArrayList<>();
        
        EntityManager entityManager = null;
        
        try {
            entityManager = HibernateTransactionManager.startTransaction();
            
            final List<JobBatchDto> jobBatchDtoList = jobBatchDao.findUnacknowledged(entityManager);
            
            if (jobBatchDtoList != null) {
                for (JobBatchDto jobBatchDto : jobBatchDtoList) {
                    final JobBatchStatus jobBatchStatus = jobBatchDto.getStatus();
                    
                    // These states mean the batch was running when the process stopped. Nothing
                    // will resume it, so it is closed as COMPLETE.
                    if ((jobBatchStatus == JobBatchStatus.IN_PROGRESS) || (jobBatchStatus == JobBatchStatus.STOPPING) || (jobBatchStatus == JobBatchStatus.TERMINATING)) {
                        //
                        // set job batch to complete status
                        //
                        jobBatchDto.setStatus(JobBatchStatus.COMPLETE);
                        
                        //
                        // audit the update
                        //
                        final EvoContext evoContext = new EvoContext();
                        jobBatchDto.setLastUpdatedBy(evoContext.getUserPrincipal().getName());
                        jobBatchDto.setUpdatedDateTime(new Date().getTime());
                        
                        //
                        // update all the child job details records
                        //
                        final List<JobDto> jobDtoList = jobBatchDto.getJobs();
                        
                        if (jobDtoList != null) {
                            for (JobDto jobDto : jobDtoList) {
                                final JobStatus jobStatus = jobDto.getStatus();
                                
                                // Only unfinished jobs are cancelled. FAILED, SUCCESSFUL and
                                // CANCELLED results are kept, and the message records the old
                                // status.
                                if ((jobStatus == JobStatus.PENDING) || (jobStatus == JobStatus.IN_PROGRESS)) {
                                    jobDto.setStatus(JobStatus.CANCELLED);
                                    jobDto.setMessage(String.format("Cancelled by restart. Previous status was '%s'", jobStatus.name()));
                                    jobDto.setStatusTime(new Date().getTime());
                                }
                            }
                        }
                        
                        //
                        // update the job batch
                        //
                        jobBatchDao.update(jobBatchDto, entityManager);
                    }
                    else if (jobBatchStatus == JobBatchStatus.PENDING) {
                        pendingJobBatchDtoList.add(jobBatchDto);
                    }
                }
            }
            
            //
            // commit the application state changes
            //
            HibernateTransactionManager.commitTransaction(entityManager);
        }
        catch (Throwable t) {
            EvoLogger.severe("Job manager initialization: Job status cleanup failed.", t);
            HibernateTransactionManager.rollbackTransaction(entityManager);
            // Rethrown before the manager starts, so no pending batch is queued when cleanup
            // fails.
            throw t;
        }
        
        //
        // If the job manager is disabled then log a warning about pending job batches.  If enabled, start it up and add all the pending job batches.
        //
        if ((JobManager.isEnabled())) {
            // startup() throws if the instance is already running, so this runs once per instance;
            // renewInstance gives a fresh one.
            JobManager.getInstance().startup();
            
            // Pending batches are queued in the order the dao returned them, and each waits its
            // turn in the single-thread executor.
            for (JobBatchDto jobBatchDto : pendingJobBatchDtoList) {
                //
                // get the job batch entity and its job threads
                //
                final JobBatch jobBatch = jobBatchService.getJobBatch(jobBatchDto.getId());
                final List<JobThread> jobThreadList = jobBatchService.getJobThreads(jobBatch, jobBatchDto.getBatchType());
                
                EvoLogger.info(String.format("Job manager initialization: Adding pending job batch('%d').", jobBatchDto.getId()));
                
                JobManager.getInstance().addJobThreads(jobBatch.getId(), jobThreadList);
            }
        }
        else if (!pendingJobBatchDtoList.isEmpty()) {
            EvoLogger.warning("Can't add pending job batches to Job Manager. Job manager is disabled.");
        }
    }
}
