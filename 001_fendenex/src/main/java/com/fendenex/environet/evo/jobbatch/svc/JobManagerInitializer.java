package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Runs at startup to settle batches left over from a previous run before any new work is queued.
 * RestoreService runs it again after a restore, in the same JVM.
 */
@Service
public class JobManagerInitializer {

    private final JobBatchService jobBatchService;
    private final HibernateJobBatchDao jobBatchDao;
    private final ConfigurationService configurationService;

    public JobManagerInitializer(JobBatchService jobBatchService, HibernateJobBatchDao jobBatchDao,
                                 ConfigurationService configurationService) {
        this.jobBatchService = jobBatchService;
        this.jobBatchDao = jobBatchDao;
        this.configurationService = configurationService;
    }

    /**
     * Initialize the job manager.  This method will change the status of in-progress, stopping and terminating job batches to "complete" and their
     * pending or in-progress jobs to "cancelled", then add the pending job batches to the job manager if it is enabled.
     */
    public void initialize() {
        List<JobBatchEntity> pendingJobBatchDtoList = new ArrayList<>();
        
        EntityManager entityManager = null;
        
        try {
            entityManager = HibernateTransactionManager.startTransaction();
            
            final List<JobBatchEntity> jobBatchDtoList = jobBatchDao.findUnacknowledged(entityManager);
            
            if (jobBatchDtoList != null) {
                for (JobBatchEntity jobBatchDto : jobBatchDtoList) {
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
                        jobBatchDto.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
                        jobBatchDto.setUpdatedDateTime(new Date().getTime());
                        
                        //
                        // update all the child job details records
                        //
                        final List<JobEntity> jobDtoList = jobBatchDto.getJobs();
                        
                        if (jobDtoList != null) {
                            for (JobEntity jobDto : jobDtoList) {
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
        final ConfigurationDto configurationDto = configurationService.getConfiguration();
        if (configurationDto.isJobManagerEnabled()) {
            // startup() throws if the instance is already running, and shutdown() leaves an
            // instance that cannot run again, so each start gets a fresh instance.
            JobManager.renewInstance();
            JobManager.getInstance().startup(configurationDto.getJobManagerThreadCount(), configurationDto.getJobManagerShutdownTimeout());
            
            // Pending batches are queued in the order the dao returned them, and each waits its
            // turn in the single-thread executor.
            for (JobBatchEntity jobBatchDto : pendingJobBatchDtoList) {
                //
                // get the job batch and its job threads
                //
                final JobBatchDto jobBatch = jobBatchService.getJobBatch(jobBatchDto.getId());
                final List<JobThread> jobThreadList = jobBatchService.getJobThreads(jobBatch, jobBatchDto.getBatchType());
                
                EvoLogger.info(String.format("Job manager initialization: Adding pending job batch('%s').", jobBatchDto.getId()));
                
                JobManager.getInstance().addJobThreads(jobBatch.getId(), jobThreadList);
            }
        }
        else if (!pendingJobBatchDtoList.isEmpty()) {
            EvoLogger.warning("Can't add pending job batches to Job Manager. Job manager is disabled.");
        }
    }
}
