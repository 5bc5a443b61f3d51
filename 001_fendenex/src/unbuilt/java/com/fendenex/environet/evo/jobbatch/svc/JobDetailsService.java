package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDetailsDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.Job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;

/**
 * service for the job detail table
 */
public abstract class JobDetailsService {
    /**
     * constructor for this class
     */
    public JobDetailsService() {
    }
    
    /**
     * Get the jobs details from the database
     * 
     * @param id job batch id
     * @return a list of jobs
     */
    public List<Job> getJobDetails(final long id) {
        // Only EntityNotFoundException is retried; any other exception propagates on the first
        // attempt.
        RuntimeException attemptException = null;
        
        List<Job> jobList = new ArrayList<>();
        
        final int MAX_ATTEMPTS = 10;
        final int DELAY_MS = 100;
        
        // Up to 10 attempts with 100 ms between them, so a batch that is not yet visible gets
        // about 0.9 s (9 sleeps) before the error is thrown.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                //
                // retry if the entity is not found yet.
                //
                jobList = getJobDetailsInternal(id);
                
                // Cleared so a success after earlier misses returns the list instead of throwing.
                attemptException = null;
                
                break;
            }
            catch (EntityNotFoundException e) {
                //
                // saved exception
                //
                attemptException = e;
                
                if (i == MAX_ATTEMPTS) {
                    //
                    // give up
                    //
                    break;
                }
                
                //
                // cool out before next attempt
                //
                try {
                    Thread.sleep(DELAY_MS);
                }
                catch (InterruptedException e1) {
                    // An interrupt ends the retries early, and the last saved not-found exception
                    // is thrown.
                    break;
                }
            }
        }
        
        if (attemptException != null) {
            throw attemptException;
        }
        
        return jobList;
    }
    
    /**
     * Get the jobs details from the database
     * 
     * @param id job batch id
     * @return a list of jobs
     */
    private List<Job> getJobDetailsInternal(final long id) {
        // A fresh list on each attempt, so a failed attempt leaves no partial results behind.
        List<Job> jobList = new ArrayList<>();
        
        EntityManager entityManager = null;
        
        try {
            //
            // always start a transaction even if not needed
            //
            entityManager = HibernateTransactionManager.startTransaction();
            
            List<? extends JobDetailsDto> jobDetailDtoList = doGetJobDetailDtos(id, entityManager);
            
            if (jobDetailDtoList != null) {
                for (JobDetailsDto jobDetailDto : jobDetailDtoList) {
                    Job convertedJob = convertToJobEntity(jobDetailDto);
                    
                    // Details the subclass returns null for are skipped, so the result can be
                    // shorter than the stored rows.
                    if (convertedJob != null) {
                        jobList.add(convertedJob);
                    }
                }
            }
            
            HibernateTransactionManager.commitTransaction(entityManager);
        }
        catch (Throwable t) {
            // Rolled back on every failure, including not-found, so the next retry starts a new
            // transaction.
            HibernateTransactionManager.rollbackTransaction(entityManager);
            throw t;
        }
        
        return jobList;
    }

    /**
     * create jobs and add them to the job detail table
     * 
     * @param jobs job list to persist
     * @param jobBatchDto job batch data
     * @param entityManager persistence manager
     * @param evoContext request context
     * @return a list of created jobs
     */
    public List<? extends Job> createJobDetails(List<? extends Job> jobs, JobBatchDto jobBatchDto, EntityManager entityManager, EvoContext evoContext) {
        List<Job> createdJobs = new ArrayList<>();
        
        // Create map of job entities by job id to match up job entities with job dtos.
        Map<Long, Job> userSuppliedJobMap = new HashMap<>();
        // Keyed by job id. If two supplied jobs share an id, the later one wins.
        for(Job userSuppliedJob : jobs) {
            userSuppliedJobMap.put(userSuppliedJob.getId(), userSuppliedJob);
        }
        
        // Driven by the batch's stored jobs, so supplied jobs whose id matches none of them are
        // ignored, and the output follows the stored order.
        for (JobDto jobDto : jobBatchDto.getJobs()) {
            if (userSuppliedJobMap.containsKey(jobDto.getId())) {
                Job userSuppliedJob = userSuppliedJobMap.get(jobDto.getId());
                JobDetailsDto newJobDetailsDto = convertToNewDto(userSuppliedJob, jobDto, jobBatchDto.getId(), entityManager);
                
                if (newJobDetailsDto != null) {
                    // A null conversion means no detail row is written for that job.
                    createdJobs.add(doCreateJobDetails(newJobDetailsDto, entityManager, evoContext));
                }
            }
            
        }
        
        return createdJobs;
    }
    
    /**
     * Delete any details matching a given batch id.
     * 
     * @param batchId batch id
     * @param entityManager persistence manager
     */
    public abstract void deleteJobDetails(long batchId, EntityManager entityManager);
    
    /**
     * persist a job in the job detail table
     * 
     * @param jobDetailsDto data to persist
     * @param entityManager persistence manager
     * @param evoContext request context
     * @return the created job
     */
    protected abstract Job doCreateJobDetails(JobDetailsDto jobDetailsDto, EntityManager entityManager, EvoContext evoContext);
    
    /**
     * Convert a job entity to a job details dto for persistence
     * 
     * @param job entity
     * @param jobDto dto
     * @param jobBatchId job batch id
     * @param entityManager persistence manager
     * @return a job details dto
     */
    protected JobDetailsDto convertToNewDto(Job job, JobDto jobDto, long jobBatchId, EntityManager entityManager) {
        JobDetailsDto jobDetailsDto = doConvertToNewDto(job, jobDto, jobBatchId, entityManager);
        
        if (jobDetailsDto != null) {
            JobBatchDto jobBatchDto = new JobBatchDto();
            jobBatchDto.setId(jobBatchId);
            
            //
            // cross-link dtos
            //
            jobDetailsDto.setId(0);
            // The batch is linked through a new dto that carries only its id, not the loaded
            // batch.
            jobDetailsDto.setJobBatch(jobBatchDto);
            jobDetailsDto.setJob(jobDto);
        }
        
        return jobDetailsDto;
    }
    
    /**
     * Convert a job details dto to an entity
     * 
     * @param dto data
     * @return a job entity
     */
    protected Job convertToJobEntity(JobDetailsDto dto) {
        Job convertedJob = doConvertToJobEntity(dto);
        
        if (convertedJob != null) {
            // The entity takes the linked job's id, not the detail row's id, so it matches the job
            // ids used in createJobDetails.
            convertedJob.setId(dto.getJob().getId());
        }
        
        return convertedJob;
    }
    
    /**
     * get a list of dtos for a job batch
     * 
     * @param id job batch id
     * @param entityManager persistence manager
     * @return a list of job details dtos
     */
    protected abstract List<? extends JobDetailsDto> doGetJobDetailDtos(long id, EntityManager entityManager);
    
    /**
     * Convert a job details dto to an entity
     * 
     * @param dto data
     * @return a job details entity
     */
    protected abstract Job doConvertToJobEntity(JobDetailsDto dto);
    
    /**
     * Convert a job entity to a job details dto for persistence
     * 
     * @param job entity
     * @param jobDto dto
     * @param jobBatchId job batch id
     * @param entityManager persistence manager
     * @return a job details dto
     */
    protected abstract JobDetailsDto doConvertToNewDto(Job job, JobDto jobDto, long jobBatchId, EntityManager entityManager);
    
    /**
     * Replace any passwords entries with placeholder text
     * 
     * @param jobs job list to modify
     */
    protected abstract void hidePasswords(List<? extends Job> jobs);
}
