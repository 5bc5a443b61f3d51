package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * An object representing the service for job batches.
 *
 */
@Service
public class JobBatchService {

    private final HibernateJobBatchDao jobBatchDao;
    /**
     * The job details service of each job batch type, one Spring bean per type. The job manager
     * is not kept here: JobManagerInitializer renews it, so it is always fetched with getInstance().
     */
    private final Map<JobBatchType, JobDetailsService> jobDetailsServices = new EnumMap<>(JobBatchType.class);
    private final ApplicationContext applicationContext;

    public JobBatchService(HibernateJobBatchDao jobBatchDao, List<JobDetailsService> jobDetailsServices,
                           ApplicationContext applicationContext) {
        this.jobBatchDao = jobBatchDao;
        for (JobDetailsService jobDetailsService : jobDetailsServices) {
            this.jobDetailsServices.put(jobDetailsService.getJobBatchType(), jobDetailsService);
        }
        this.applicationContext = applicationContext;
    }

    /**
     * Queries the job batches managed by the system using the parameters provided in the supplied {@link Query} object.
     * @param query The object containing parameters for selecting job batches to return in the paged list.
     * @return a {@link QueryResult} object containing the list of job batches from the query as well as the total
     *          results for the query.
     */
    public QueryResult<JobBatchDto> getJobBatches(Query query){

        // Returned empty when there are no unacknowledged batches, with an empty list, since callers
        // such as JobBatchResource iterate the results.
        QueryResult<JobBatchDto> queryResults = new QueryResult<JobBatchDto>();
        queryResults.setResults(new ArrayList<>());

        EntityManager entityManager = null;
        List<JobBatchDto> jobBatchList = new ArrayList<>();
        Map<String, List<JobEntity>> dtoJobMap = new HashMap<>();

        try {
            entityManager = HibernateTransactionManager.startTransaction();

            // Only unacknowledged batches are listed; acknowledged ones never appear here or in
            // bulk updates.
            List<JobBatchEntity> unacknowledgedJobBatches = jobBatchDao.findUnacknowledged(entityManager);
            if (unacknowledgedJobBatches != null && !unacknowledgedJobBatches.isEmpty()) {
                for (JobBatchEntity entity : unacknowledgedJobBatches) {
                    // Job records are read before commit so their status can be merged into the
                    // details later.
                    dtoJobMap.put(entity.getId(), entity.getJobs());
                    jobBatchList.add(convertToDtoExcludeJobs(entity));
                }
            }
            HibernateTransactionManager.commitTransaction(entityManager);
        }
        catch ( Throwable t ) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }
        if (jobBatchList != null && !jobBatchList.isEmpty()) {

            if(query != null) {
                // Filtering and paging run on batches without jobs, so details are loaded only for
                // batches the query keeps.
                queryResults = query.execute(jobBatchList);
            }
            else{
                queryResults.setResults(jobBatchList);
                queryResults.setTotalCount(jobBatchList.size());
            }

            //for each job batch, add jobs
            List<JobBatchDto> returnedJobBatch = queryResults.getResults();
            if(returnedJobBatch != null){
                for(JobBatchDto jobBatch : returnedJobBatch){
                    JobDetailsService jobDetailsService = getJobDetailsService(lookupJobBatchType(jobBatch.getBatchType()));
                    List<JobDto> jobs = jobDetailsService.getJobDetails(jobBatch.getId());
                    // Status, message, creator, status time and group come from the job records;
                    // other fields come from the details service.
                    mergeJobsIntoDetails(dtoJobMap.get(jobBatch.getId()), jobs);
                    jobBatch.setJobs(jobs);
                }
            }
        }

        return queryResults;
    }

    /**
     * Retrieves the job batch corresponding to the ID provided.
     * @param jobBatchId The ID of the job batch to retrieve.
     * @return The job batch corresponding to the ID provided.
     */
    public JobBatchDto getJobBatch(String jobBatchId){

        JobBatchDto jobBatch = null;
        EntityManager entityManager = null;
        List<JobEntity> jobEntityList = null;

        try{

            entityManager = HibernateTransactionManager.startTransaction();

            JobBatchEntity jobBatchEntity = jobBatchDao.findById(jobBatchId, entityManager);
            if(jobBatchEntity != null){
                jobEntityList = jobBatchEntity.getJobs();
                jobBatch = convertToDtoExcludeJobs(jobBatchEntity);
            }

            HibernateTransactionManager.commitTransaction( entityManager );
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }

        if(jobBatch != null){
            JobDetailsService jobDetailsService = getJobDetailsService(lookupJobBatchType(jobBatch.getBatchType()));
            List<JobDto> jobs = jobDetailsService.getJobDetails(jobBatch.getId());
            mergeJobsIntoDetails(jobEntityList, jobs);
            jobBatch.setJobs(jobs);
        }

        return jobBatch;
    }
    
    /**
     * Creates a new job batch.
     * @param jobBatch The fully populated job batch object.  The ID field will be ignored.
     * @return The persisted job batch.
     */
    public JobBatchDto createJobBatch(JobBatchDto jobBatch){

        // Checked first, so nothing is persisted when jobs could not be run.
        if (!JobManager.getInstance().isStarted()) {
            throw new InvalidParameterException("Job manager is not running.");
        }

        EntityManager entityManager = null;
        List<? extends JobDto> jobDetailList;

        if(jobBatch == null){
            throw new InvalidParameterException("Job batch cannot be null.");
        }
        JobBatchType jobBatchType = lookupJobBatchType(jobBatch.getBatchType() );
        if ( jobBatchType == null ) {
            throw new InvalidParameterException( "Invalid job type: " + jobBatch.getBatchType() );
        }

        JobBatchEntity jobBatchEntity = null;
        try{

            entityManager = HibernateTransactionManager.startTransaction();

            // Create and save new job batch, then update with Job IDs
            jobBatchEntity = convertToNewEntity(jobBatch);
            // Creating assigns real ids to the batch and its job records, which were built without
            // one.
            jobBatchDao.create(jobBatchEntity, entityManager);
            List<JobDto> postedJobs = jobBatch.getJobs();
            List<JobEntity> dbJobs = jobBatchEntity.getJobs();
            // Ids are copied by position, so the job records must stay in posted order. One record
            // exists per posted job; for example, posted jobs A, B, C with record ids a1, b2, c3
            // get a1, b2, c3.
            for(int i = 0; i < dbJobs.size(); i++){
                postedJobs.get(i).setId(dbJobs.get(i).getId());
            }
            // Save job details and update batch
            JobDetailsService jobDetailsService = getJobDetailsService(jobBatchType);
            jobDetailList = jobDetailsService.createJobDetails(postedJobs, jobBatchEntity, entityManager);
            // Details and the batch update share one transaction, so a failure in either rolls
            // back the new batch.
            jobBatchDao.update(jobBatchEntity, entityManager);

            HibernateTransactionManager.commitTransaction( entityManager );
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }

        // Built from the job details as stored, which carry the job ids, merged with the status of
        // the job records; these objects are what the threads receive.
        JobBatchDto postedJobBatch = convertToDto(jobBatchEntity, jobDetailList);

        // A fresh read in its own transaction after commit, returned to the caller.
        JobBatchDto returnJobBatch = getJobBatch(postedJobBatch.getId());

        List<JobThread> jobThreads = getJobThreads(postedJobBatch, jobBatchType);
        // Threads start only after commit, so running jobs always have persisted rows.
        JobManager.getInstance().addJobThreads(postedJobBatch.getId(), jobThreads);

        return returnJobBatch;
    }
    
    /**
     * Updates a job batch resource.  Only the acknowledge field or the action field can be supplied.
     * @param jobBatch The job batch resource which may contain a value for the acknowledge field.
     */
    public void updateJobBatch(JobBatchDto jobBatch) {

        if (!JobManager.getInstance().isStarted()) {
            throw new InvalidParameterException("Job manager is not running.");
        }

        EntityManager entityManager = null;

        if(jobBatch == null){
            throw new InvalidParameterException("Job batch cannot be null.");
        }

        //if action provided, take action else perform update on job batch
        if(jobBatch.getAction() != null && !jobBatch.getAction().trim().isEmpty()){
            if(jobBatch.getAction().equalsIgnoreCase("STOP")){
                JobManager.getInstance().gracefulStopJobBatch(jobBatch.getId());
            }
            else if(jobBatch.getAction().equalsIgnoreCase("TERMINATE")){
                JobManager.getInstance().forceQuitJobBatch(jobBatch.getId());
            }
            else{
                throw new InvalidParameterException( String.format( "Invalid action '%s'.  Possible actions are: %s, %s", 
                		                                             jobBatch.getAction(), 
                		                                             "STOP", "TERMINATE" ) );
            }
        }
        else {
            // Acknowledged false is rejected, so a batch can never be un-acknowledged here.
            if (jobBatch.isAcknowledged()) {
                try {
                    entityManager = HibernateTransactionManager.startTransaction();

                    JobBatchEntity dbEntity = jobBatchDao.findById(jobBatch.getId(), entityManager);
                    if (dbEntity == null) {
                        throw new EntityNotFoundException("A job batch with the ID '" + jobBatch.getId() + "' was not found.");
                    }

                    // Only complete jobs can be acknowledged.
                    if (!JobBatchStatus.COMPLETE.equals(dbEntity.getStatus())) {
                        throw new InvalidParameterException("Incomplete jobs cannot be acknowledged.");
                    }

                    //only acknowledge flag can be updated
                    dbEntity.setAcknowledged(jobBatch.isAcknowledged());
                    dbEntity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
                    dbEntity.setUpdatedDateTime(new Date().getTime());

                    // Validate version number to prevent simultaneous updates.
                    OptimisticLockingHelper.validateVersion(jobBatch.getVersion(), dbEntity.getVersion());

                    jobBatchDao.update(dbEntity, entityManager);

                    HibernateTransactionManager.commitTransaction(entityManager);
                } catch (Throwable t) {
                    HibernateTransactionManager.rollbackTransaction(entityManager);
                    throw t;
                }

            } else {
                throw new InvalidParameterException("Job batches and jobs cannot be updated directly.");
            }
        }
    }
    
    /**
     * Perform an update on all job batch resources that match the parameters in the given query.
     * @param jobBatchTemplate The job batch resource which may contain values that should be used
     *                         to update all matched job batches.
     * @param query The query that should be used to select the job batch resources to update.
     * @return The result containing the number of job batches matched and updated.
     */
    public BatchResultDto updateJobBatches( JobBatchDto jobBatchTemplate, 
    		                                Query query ) {
        
        BatchResultDto result = new BatchResultDto();

        if ( jobBatchTemplate == null ) {
            throw new InvalidParameterException( "Job Batch cannot be null." );
        }
        if ( ( query == null ) || ( query.getFilter() == null ) ) {
            throw new InvalidParameterException( "A query filter must be provided." );
        }

        // Only unacknowledged batches in the query's page are updated. Matched is the total count:
        // with 120 matches and a page of 50, at most 50 are processed.
        QueryResult<JobBatchDto> queryResult = getJobBatches( query );
        if ( (queryResult != null) && (queryResult.getResults() != null) ) {
            // For each job batch in the results, apply the updates from the job batch 
            // template and perform the update.
            result.setNumberMatched( queryResult.getTotalCount() );
            for ( JobBatchDto job : queryResult.getResults( ) ) {
            	try {
                    applyTemplateChangesToJobBatch( job, jobBatchTemplate );
                    // Each batch is updated in its own transaction, using the version just read. A
                    // failure is recorded and the loop continues.
                    updateJobBatch( job );
                    result.setNumberProcessed( result.getNumberProcessed() + 1 );
		        }
            	catch( Exception e ) {
            		// Only Exceptions are recorded; Errors stop the loop.
            		result.addErrorMessage( job.getId(), job.getBatchType(),  e.getMessage() );
            	}
            }
        }
        
        return result;
    }
    
    /**
     * Applies the changes in the supplied job batch template to the supplied job batch.
     * @param jobBatch The actual job batch to update.
     * @param jobBatchTemplate The job batch template with the updates to apply.
     */
    private void applyTemplateChangesToJobBatch( JobBatchDto jobBatch, 
    		                                     JobBatchDto jobBatchTemplate ) {
        if ( ( jobBatch != null ) && ( jobBatchTemplate != null ) ) {
        	// Only the acknowledged flag is copied; the template's action is never applied, so
        	// bulk updates cannot stop or terminate batches.
        	jobBatch.setAcknowledged( jobBatchTemplate.isAcknowledged() );
        }
    }

    /**
     * Deletes the job batch resource and related job resources with the ID provided.
     * @param jobBatchId The ID of the job batch resource to delete.
     */
    public void deleteJobBatch(String jobBatchId){

        EntityManager entityManager = null;

        try{

            entityManager = HibernateTransactionManager.startTransaction();

            JobBatchEntity dbEntity = jobBatchDao.findById(jobBatchId, entityManager);

            if( dbEntity == null){
                throw new EntityNotFoundException("A job batch with the ID '" + jobBatchId + "' was not found.");
            }

            // Only complete jobs can be deleted while the job manager runs. Once it is stopped no
            // batch runs, so RestoreService can drop the one a restored backup left IN_PROGRESS.
            if( JobManager.getInstance().isStarted() && !JobBatchStatus.COMPLETE.equals(dbEntity.getStatus())){
                throw new InvalidParameterException("Incomplete jobs cannot be deleted. Please cancel the jobs before deleting.");
            }

            JobDetailsService jobDetailsService = getJobDetailsService(dbEntity.getBatchType());
            // Job details are removed before the batch row, in the same transaction.
            jobDetailsService.deleteJobDetails(jobBatchId, entityManager);
            jobBatchDao.delete(jobBatchId, entityManager);

            HibernateTransactionManager.commitTransaction( entityManager );

        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }
    }

    /**
     * Changes the batch's job objects in place.
     */
    public void hidePasswords(JobBatchDto jobBatch){

        if(jobBatch != null){
            JobDetailsService jobDetailsService = getJobDetailsService(lookupJobBatchType(jobBatch.getBatchType()));
            jobDetailsService.hidePasswords(jobBatch.getJobs());
        }
    }

    /* CONVERSION METHODS */

    private JobBatchDto convertToDtoExcludeJobs(JobBatchEntity jobBatchEntity){

        JobBatchDto jobBatch = null;
        if(jobBatchEntity != null){
            jobBatch = new JobBatchDto();
            jobBatch.setId(jobBatchEntity.getId());
            jobBatch.setCreatedBy(jobBatchEntity.getCreatedBy());
            // Stored times are epoch milliseconds.
            jobBatch.setCreatedDateTime(new Date(jobBatchEntity.getCreatedDateTime()));
            jobBatch.setLastUpdatedBy(jobBatchEntity.getLastUpdatedBy());
            jobBatch.setUpdatedDateTime(new Date(jobBatchEntity.getUpdatedDateTime()));
            jobBatch.setVersion(jobBatchEntity.getVersion());
            jobBatch.setBatchName(jobBatchEntity.getBatchName());
            jobBatch.setBatchType(jobBatchEntity.getBatchType().name());
            jobBatch.setAcknowledged(jobBatchEntity.isAcknowledged());
            jobBatch.setStatus(jobBatchEntity.getStatus().name());
        }

        return jobBatch;
    }
    
    private JobBatchDto convertToDto(JobBatchEntity jobBatchEntity, List<? extends JobDto> jobs){

        JobBatchDto jobBatch = null;
        if(jobBatchEntity != null){
            jobBatch = convertToDtoExcludeJobs(jobBatchEntity);
            mergeJobsIntoDetails(jobBatchEntity.getJobs(), jobs);
            jobBatch.setJobs(new ArrayList<>(jobs));
        }

        return jobBatch;
    }

    private void mergeJobsIntoDetails(List<JobEntity> jobEntityList, List<? extends JobDto> jobDetailList){
        Map<String, JobEntity> jobMap = new HashMap<>();
        // A job detail with no matching record keeps its own values.
        for(JobEntity jobEntity : jobEntityList){
            jobMap.put(jobEntity.getId(), jobEntity);
        }
        for(JobDto job : jobDetailList){
           if( jobMap.containsKey(job.getId())){
               JobEntity jobEntity = jobMap.get(job.getId());
               job.setCreatedBy(jobEntity.getCreatedBy());
               job.setStatus(jobEntity.getStatus().name());
               job.setStatusTime(new Date(jobEntity.getStatusTime()));
               job.setMessage(jobEntity.getMessage());
               // Stored as the exclusive group name and exposed as the sequential processing
               // group.
               job.setSequentialProcessingGroup(jobEntity.getExclusiveGroupName());
           }
        }
    }

    private JobBatchEntity convertToNewEntity(JobBatchDto jobBatch){

        JobBatchEntity jobBatchEntity = new JobBatchEntity();
        // No id marks a new record; create assigns the real one.
        jobBatchEntity.setCreatedBy( EvoContext.getUserPrincipal().getName() );
        jobBatchEntity.setCreatedDateTime( new Date().getTime() );
        jobBatchEntity.setLastUpdatedBy( EvoContext.getUserPrincipal().getName() );
        jobBatchEntity.setUpdatedDateTime( new Date().getTime() );

        JobBatchType batchType = lookupJobBatchType(jobBatch.getBatchType());
        if(batchType == null){
             throw new InvalidParameterException( "Job Batch Type '" + jobBatch.getBatchType() + "' is invalid." );
        }
        jobBatchEntity.setBatchType(batchType);
        jobBatchEntity.setBatchName(jobBatch.getBatchName());
        jobBatchEntity.setStatus( JobBatchStatus.PENDING);
        jobBatchEntity.setAcknowledged(false);
        jobBatchEntity.setJobs(convertJobsToNewEntities(jobBatch));

        return jobBatchEntity;
    }
    
    private List<JobEntity> convertJobsToNewEntities(JobBatchDto jobBatch){

        List<JobEntity> jobEntityList = new ArrayList<>();

        List<JobDto> jobList = jobBatch.getJobs();
        if( jobList == null || jobList.isEmpty()){
            throw new InvalidParameterException("Job batch must contain at least one job.");
        }

        // The job details service of the type sets the exclusive group name, if the type has one.
        for ( int i = 0; i < jobList.size(); i++ ) {

            JobEntity jobEntity = new JobEntity();
            jobEntity.setCreatedBy( EvoContext.getUserPrincipal().getName() );
            jobEntity.setStatus( JobStatus.PENDING );
            jobEntity.setStatusTime( new Date().getTime() );
            jobEntityList.add(jobEntity);
        }

        return jobEntityList;
    }

    List<JobThread> getJobThreads(JobBatchDto jobBatch, JobBatchType jobBatchType){
        List<JobThread> jobThreads = new ArrayList<>();

        JobDetailsService jobDetailsService = getJobDetailsService(jobBatchType);
        for(JobDto job : jobBatch.getJobs()){
            // Every job must be the subclass that matches the batch type, or the cast fails.
            jobThreads.add( jobDetailsService.createJobThread( job, applicationContext ) );
        }

        return jobThreads;
    }

    private JobDetailsService getJobDetailsService(JobBatchType jobBatchType){
        // Only types with a details service bean can be run; any other type is rejected.
        JobDetailsService jobDetailsService = (jobBatchType == null) ? null : jobDetailsServices.get(jobBatchType);
        if (jobDetailsService == null) {
            throw new InvalidParameterException( "Invalid Job Batch Type: " + jobBatchType );
        }

        return jobDetailsService;
    }

    /**
     * @return The job batch type named, in any case, or null for an unknown name.
     */
    private static JobBatchType lookupJobBatchType(String batchType){
        return CommonUtils.enumLookup(batchType, JobBatchType.class);
    }
}
