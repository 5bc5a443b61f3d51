package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobDetailsEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;

import org.springframework.context.ApplicationContext;

/**
 * The root class for the implementations of job details services. Each is a Spring bean that
 * serves one job batch type: JobBatchService finds it by that type.
 */
public abstract class JobDetailsService {

    /**
     * @return The job batch type whose job details this service keeps.
     */
    public abstract JobBatchType getJobBatchType();

    /**
     * Creates the thread that runs a job of this service's type.
     * @param jobDto The job, with the id of its stored job.
     * @param applicationContext The context the thread looks up its services in.
     * @return The job thread.
     */
    protected abstract JobThread createJobThread(JobDto jobDto, ApplicationContext applicationContext);

    /**
     * Retrieves a list of JobDto's related to a job batch identifier.  This method is not executed inside of an
     * external transaction.
     * @param jobBatchId The job batch identifier.
     * @return the list of JobDto's
     */
    List<JobDto> getJobDetails(String jobBatchId) {

        //retry up to 10 times if a not found error occurs
        int maxRetries = 10;
        // Up to 10 attempts with 100 ms between them, so at most 9 sleeps, about 900 ms. Each
        // attempt opens a new transaction.
        long sleepMillis = 100;

        EntityNotFoundException notFoundException = null;
        List<JobDto> jobDtoList = new ArrayList<>();

        for (int retryCount = 1; retryCount <= maxRetries; retryCount++) {

            try {
                jobDtoList = getJobDetailsInternal(jobBatchId);
                // A success clears any not-found error from an earlier attempt.
                notFoundException = null;
                break;
            } catch (EntityNotFoundException e) {
                notFoundException = e;
                //don't sleep if this is the last time
                if (retryCount != maxRetries) {
                    try {
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException ie) {
                        // An interrupt stops retrying, and the last not-found error is thrown
                        // below.
                        break;
                    }
                }
                //try again
            }
        }

        // Only EntityNotFoundException is retried. Any other exception propagates from the first
        // attempt.
        if (notFoundException != null) {
            throw notFoundException;
        }

        return jobDtoList;
    }

    /**
     * Retrieves a list of JobDto's related to a job batch identifier in an internal transaction.
     * @param jobBatchId The job batch identifier.
     * @return the list of JobDto's.
     */
    private List<JobDto> getJobDetailsInternal(String jobBatchId) {

        List<JobDto> jobDtoList = new ArrayList<>();

        EntityManager em = null;
        try {
            em = HibernateTransactionManager.startTransaction();

            //list of entity beans of the specific type for this service
            List<? extends JobDetailsEntity> jobDetailsEntityList =
                    doGetJobDetailEntityList(jobBatchId, em);

            //convert from entity bean list to dto list
            if (jobDetailsEntityList != null) {
                // A null list from the subclass gives an empty result, and null DTOs are skipped.
                for (JobDetailsEntity jobDetailsEntity : jobDetailsEntityList) {
                    JobDto jobDto = convertToJobDto(jobDetailsEntity);
                    if (jobDto != null) {
                        jobDtoList.add(jobDto);
                    }
                }
            }

            HibernateTransactionManager.commitTransaction(em);
        }
        catch (Throwable t) {
            // Rolls back, then rethrows the original error unchanged.
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }
        return jobDtoList;
    }

    /**
     * Adds job details to a job batch
     * @param jobDtoListToCreate The list of job details.
     * @param jobBatchEntity The persistent job batch entity.
     * @param em The entity manager.
     * @return The list of persistent job detail DTOs.
     */
    List<? extends JobDto> createJobDetails(List<? extends JobDto> jobDtoListToCreate, JobBatchEntity jobBatchEntity, EntityManager em) {
        List<JobDto> jobDtoList = new ArrayList<>();

        //put the job DTOs from the input list into a map keyed by id
        Map<String, JobDto> jobMap = new HashMap<>();
        // DTO ids are job ids. If two DTOs share an id, the later one wins.
        for (JobDto jobDto : jobDtoListToCreate) {
            jobMap.put(jobDto.getId(), jobDto);
        }

        //loop through each job
        for (JobEntity jobEntity : jobBatchEntity.getJobs()) {
            if (jobMap.containsKey(jobEntity.getId())) {
                JobDetailsEntity jobDetailsEntity = convertToNewEntity(jobMap.get(jobEntity.getId()), jobEntity, jobBatchEntity.getId(), em);
                if (jobDetailsEntity != null) {
                    JobDto createdJobDto = doCreateJobDetails(jobDetailsEntity, em);
                    jobDtoList.add(createdJobDto);
                }
            }
        }

        return jobDtoList;
    }

    /**
     * Deletes job details.
     * @param jobBatchId The job batch id.
     * @param em Entity manager.
     */
    public abstract void deleteJobDetails(String jobBatchId, EntityManager em);

    protected abstract List<? extends JobDetailsEntity> doGetJobDetailEntityList(String jobBatchId, EntityManager em);
    protected abstract JobDto doCreateJobDetails(JobDetailsEntity jobDetailsEntity, EntityManager em);
    protected abstract JobDto doConvertToJobDto(JobDetailsEntity jobDetailsEntity);
    protected abstract JobDetailsEntity doConvertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em);

    /**
     * Convert to a new persistent entity and set the parent relationships.
     * @param jobDto the job details DTO.
     * @param jobEntity The 'job' being processed.
     * @param jobBatchId The job batch identifier.
     * @param em The entity manager.
     * @return The persistent entity.
     */
    protected JobDetailsEntity convertToNewEntity(JobDto jobDto, JobEntity jobEntity, String jobBatchId, EntityManager em) {
        JobDetailsEntity jobDetailsEntity = doConvertToNewEntity(jobDto ,jobEntity, jobBatchId, em);

        if (jobDetailsEntity != null) {
            // Parent links are set after the subclass hook, so they override anything the hook
            // set.
            jobDetailsEntity.setJobBatch(BeanMappingUtils.getTransientEntity(JobBatchEntity.class, jobBatchId));
            jobDetailsEntity.setJob(jobEntity);
        }

        return jobDetailsEntity;
    }

    /**
     * Converts a JobDetailsEntity to a Dto.
     * @param jobDetailsEntity The persistent entity.
     * @return The Dto.
     */
    protected JobDto convertToJobDto(JobDetailsEntity jobDetailsEntity) {

        JobDto jobDto = doConvertToJobDto(jobDetailsEntity);

        if (jobDto != null) {
            // The DTO id is the parent job id, not the details entity id. createJobDetails relies
            // on this when it keys DTOs by id.
            jobDto.setId(jobDetailsEntity.getJob().getId());
        }

        return jobDto;
    }

    /**
     * Hides passwords that reside in job details objects. Some job details objects do not have passwords, so
     * implementations for those do nothing.
     * @param jobDtoList The list of created job details DTOs.
     */
    protected abstract void hidePasswords(List<? extends JobDto> jobDtoList);
}
