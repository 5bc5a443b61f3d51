package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.entity.BatchResult;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.data.dto.JobBatchDto.JobBatchType;
import com.fendenex.environet.evo.jobbatch.data.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.svc.FirmwareUpdateJobDetailsService;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.svc.FirmwareUpdateJobThread;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.svc.HardwareScanJobDetailsService;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.svc.HardwareScanJobThread;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.svc.HardwareUpdateJobDetailsService;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.svc.HardwareUpdateJobThread;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.Job;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * An object representing the service for job batches.
 *
 */
public class JobBatchService {

    private HibernateJobBatchDao jobBatchDao;
    /**
     * Captured once at construction; the create and update checks call getInstance() again.
     */
    private JobManager jobManager = JobManager.getInstance();
    private FirmwareUpdateJobDetailsService firmwareUpdateJobDetailsService;
    private HardwareUpdateJobDetailsService hardwareUpdateJobDetailsService;
    private HardwareScanJobDetailsService hardwareScanJobDetailsService;

    public JobBatchService() {
        jobBatchDao = new HibernateJobBatchDao();
        firmwareUpdateJobDetailsService = new FirmwareUpdateJobDetailsService();
        hardwareUpdateJobDetailsService = new HardwareUpdateJobDetailsService();
        hardwareScanJobDetailsService = new HardwareScanJobDetailsService();
    }

    /**
     * Queries the job batches managed by the system using the parameters provided in the supplied {@link Query} object.
     * @param query The object containing parameters for selecting job batches to return in the paged list.
     * @return a {@link QueryResult} object containing the list of job batches from the query as well as the total
     *          results for the query.
     */
    public QueryResult<JobBatch> getJobBatches(Query query){

        // Returned empty when there are no unacknowledged batches.
        QueryResult<JobBatch> queryResults = new QueryResult<JobBatch>();

        EntityManager entityManager = null;
        List<JobBatch> jobBatchList = new ArrayList<>();
        Map<Long, List<JobDto>> dtoJobMap = new HashMap<>();

        try {
            entityManager = HibernateTransactionManager.startTransaction();

            // Only unacknowledged batches are listed; acknowledged ones never appear here or in
            // bulk updates.
            List<JobBatchDto> unacknowledgedJobBatches = jobBatchDao.findUnacknowledged(entityManager);
            if (unacknowledgedJobBatches != null && !unacknowledgedJobBatches.isEmpty()) {
                for (JobBatchDto dto : unacknowledgedJobBatches) {
                    // Job records are read before commit so their status can be merged into the
                    // details later.
                    dtoJobMap.put(dto.getId(), dto.getJobs());
                    jobBatchList.add(convertToEntityExcludeJobs(dto));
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
            List<JobBatch> returnedJobBatch = queryResults.getResults();
            if(returnedJobBatch != null){
                for(JobBatch jobBatch : returnedJobBatch){
                    JobDetailsService jobDetailsService = getJobDetailsService(JobBatchType.lookup(jobBatch.getBatchType()));
                    List<? extends Job> jobs = jobDetailsService.getJobDetails(jobBatch.getId());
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
    public JobBatch getJobBatch(long jobBatchId){

        JobBatch jobBatch = null;
        EntityManager entityManager = null;
        List<JobDto> jobDtoList = null;

        try{

            entityManager = HibernateTransactionManager.startTransaction();

            JobBatchDto jobBatchDto = jobBatchDao.findById(jobBatchId, entityManager);
            if(jobBatchDto != null){
                jobDtoList = jobBatchDto.getJobs();
                jobBatch = convertToEntityExcludeJobs(jobBatchDto);
            }

            HibernateTransactionManager.commitTransaction( entityManager );
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }

        if(jobBatch != null){
            JobDetailsService jobDetailsService = getJobDetailsService(JobBatchType.lookup(jobBatch.getBatchType()));
            List<? extends Job> jobs = jobDetailsService.getJobDetails(jobBatch.getId());
            mergeJobsIntoDetails(jobDtoList, jobs);
            jobBatch.setJobs(jobs);
        }

        return jobBatch;
    }
    
    /**
     * Creates a new job batch.
     * @param jobBatch The fully populated job batch object.  The ID field will be ignored.
     * @param context The context for this request.  This is used for getting the user that triggered this POST.
     * @return The persisted job batch.
     */
    public JobBatch createJobBatch(JobBatch jobBatch, EvoContext context){

        // Checked first, so nothing is persisted when jobs could not be run.
        if (!JobManager.getInstance().isStarted()) {
            throw new InvalidParameterException("Job manager is not running.");
        }

        EntityManager entityManager = null;
        List<? extends Job> jobDetailList;

        if(jobBatch == null){
            throw new InvalidParameterException("Job batch cannot be null.");
        }
        JobBatchType jobBatchType = JobBatchType.lookup(jobBatch.getBatchType() );
        if ( jobBatchType == null ) {
            throw new InvalidParameterException( "Invalid job type: " + jobBatch.getBatchType() );
        }

        JobBatchDto jobBatchDto = null;
        try{

            entityManager = HibernateTransactionManager.startTransaction();

            // Create and save new job batch, then update with Job IDs
            jobBatchDto = convertToNewDto(jobBatch, context);
            // Creating assigns real ids to the batch and its job records, which were built with id
            // 0.
            jobBatchDao.create(jobBatchDto, entityManager);
            List<Job> postedJobs = (List<Job>) jobBatch.getJobs();
            List<JobDto> dbJobs = jobBatchDto.getJobs();
            // Ids are copied by position, so the job records must stay in posted order. One record
            // exists per posted job; for example, posted jobs A, B, C with record ids 41, 42, 43
            // get 41, 42, 43.
            for(int i = 0; i < dbJobs.size(); i++){
                postedJobs.get(i).setId(dbJobs.get(i).getId());
            }
            // Save job details and update batch
            JobDetailsService jobDetailsService = getJobDetailsService(jobBatchType);
            jobDetailList = jobDetailsService.createJobDetails(postedJobs, jobBatchDto, entityManager, context);
            // Details and the batch update share one transaction, so a failure in either rolls
            // back the new batch.
            jobBatchDao.update(jobBatchDto, entityManager);

            HibernateTransactionManager.commitTransaction( entityManager );
        }
        catch (Throwable t) {
            HibernateTransactionManager.rollbackTransaction( entityManager );
            throw t;
        }

        // Built from the posted job objects, which now carry ids and merged status; these objects
        // are what the threads receive.
        JobBatch postedJobBatch = convertToEntity(jobBatchDto, jobDetailList);

        // A fresh read in its own transaction after commit, returned to the caller.
        JobBatch returnJobBatch = getJobBatch(postedJobBatch.getId());

        List<JobThread> jobThreads = getJobThreads(postedJobBatch, jobBatchType);
        // Threads start only after commit, so running jobs always have persisted rows.
        jobManager.addJobThreads(postedJobBatch.getId(), jobThreads);

        return returnJobBatch;
    }
    
    /**
     * Updates a job batch resource.  Only the acknowledge field or the action field can be supplied.
     * @param jobBatch The job batch resource which may contain a value for the acknowledge field.
     * @param context The context for this request.  This is used for getting the user that triggered this PUT.
     */
    public void updateJobBatch(JobBatch jobBatch, EvoContext context) {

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

                    JobBatchDto dbEntity = jobBatchDao.findById(jobBatch.getId(), entityManager);
                    if (dbEntity == null) {
                        throw new EntityNotFoundException("A job batch with the ID '" + jobBatch.getId() + "' was not found.");
                    }

                    // Only complete jobs can be acknowledged.
                    if (!JobBatchStatus.COMPLETE.equals(dbEntity.getStatus())) {
                        throw new InvalidParameterException("Incomplete jobs cannot be acknowledged.");
                    }

                    //only acknowledge flag can be updated
                    dbEntity.setAcknowledged(jobBatch.isAcknowledged());
                    dbEntity.setLastUpdatedBy(context.getUserPrincipal().getName());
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
     * @param context The context for this request.  This is used for getting the user that triggered this POST.
     * @return The result containing the number of job batches matched and updated.
     */
    public BatchResult updateJobBatches( JobBatch jobBatchTemplate, 
    		                             Query query, 
    		                             EvoContext context ) {
        
        BatchResult result = new BatchResult();

        if ( jobBatchTemplate == null ) {
            throw new InvalidParameterException( "Job Batch cannot be null." );
        }
        if ( ( query == null ) || ( query.getFilter() == null ) ) {
            throw new InvalidParameterException( "A query filter must be provided." );
        }

        // Only unacknowledged batches in the query's page are updated. Matched is the total count:
        // with 120 matches and a page of 50, at most 50 are processed.
        QueryResult<JobBatch> queryResult = getJobBatches( query );
        if ( (queryResult != null) && (queryResult.getResults() != null) ) {
            // For each job batch in the results, apply the updates from the job batch 
            // template and perform the update.
            result.setNumberMatched( queryResult.getTotalCount() );
            for ( JobBatch job : queryResult.getResults( ) ) {
            	try {
                    applyTemplateChangesToJobBatch( job, jobBatchTemplate );
                    // Each batch is updated in its own transaction, using the version just read. A
                    // failure is recorded and the loop continues.
                    updateJobBatch( job, context );
                    result.setNumberProcessed( result.getNumberProcessed() + 1 );
		        }
            	catch( Exception e ) {
            		// Only Exceptions are recorded; Errors stop the loop.
            		result.addErrorMessage( String.valueOf( job.getId() ), job.getBatchType(),  e.getMessage() );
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
    private void applyTemplateChangesToJobBatch( JobBatch jobBatch, 
    		                                     JobBatch jobBatchTemplate ) {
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
    public void deleteJobBatch(long jobBatchId){

        EntityManager entityManager = null;

        try{

            entityManager = HibernateTransactionManager.startTransaction();

            JobBatchDto dbEntity = jobBatchDao.findById(jobBatchId, entityManager);

            if( dbEntity == null){
                throw new EntityNotFoundException("A job batch with the ID '" + jobBatchId + "' was not found.");
            }

            // Only complete jobs can be deleted.
            if( !JobBatchStatus.COMPLETE.equals(dbEntity.getStatus())){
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
    public void hidePasswords(JobBatch jobBatch){

        if(jobBatch != null){
            JobDetailsService jobDetailsService = getJobDetailsService(JobBatchType.lookup(jobBatch.getBatchType()));
            jobDetailsService.hidePasswords(jobBatch.getJobs());
        }
    }

    /* CONVERSION METHODS */

    private JobBatch convertToEntityExcludeJobs(JobBatchDto jobBatchDto){

        JobBatch jobBatch = null;
        if(jobBatchDto != null){
            jobBatch = new JobBatch();
            jobBatch.setId(jobBatchDto.getId());
            jobBatch.setCreatedBy(jobBatchDto.getCreatedBy());
            // Stored times are epoch milliseconds.
            jobBatch.setCreatedDateTime(new Date(jobBatchDto.getCreatedDateTime()));
            jobBatch.setLastUpdatedBy(jobBatchDto.getLastUpdatedBy());
            jobBatch.setUpdatedDateTime(new Date(jobBatchDto.getUpdatedDateTime()));
            jobBatch.setVersion(jobBatchDto.getVersion());
            jobBatch.setBatchType(jobBatchDto.getBatchType().name());
            jobBatch.setAcknowledged(jobBatchDto.isAcknowledged());
            jobBatch.setStatus(jobBatchDto.getStatus().name());
        }

        return jobBatch;
    }
    
    private JobBatch convertToEntity(JobBatchDto jobBatchDto, List<? extends Job> jobs){

        JobBatch jobBatch = null;
        if(jobBatchDto != null){
            jobBatch = convertToEntityExcludeJobs(jobBatchDto);
            mergeJobsIntoDetails(jobBatchDto.getJobs(), jobs);
            jobBatch.setJobs(jobs);
        }

        return jobBatch;
    }

    private void mergeJobsIntoDetails(List<JobDto> jobDtoList, List<? extends Job> jobDetailList){
        Map<Long, JobDto> jobMap = new HashMap<>();
        // A job detail with no matching record keeps its own values, by default PENDING.
        for(JobDto dto : jobDtoList){
            jobMap.put(dto.getId(), dto);
        }
        for(Job job : jobDetailList){
           if( jobMap.containsKey(job.getId())){
               JobDto jobDto = jobMap.get(job.getId());
               job.setCreatedBy(jobDto.getCreatedBy());
               job.setStatus(jobDto.getStatus().name());
               job.setStatusTime(new Date(jobDto.getStatusTime()));
               job.setMessage(jobDto.getMessage());
               // Stored as the exclusive group name and exposed as the sequential processing
               // group.
               job.setSequentialProcessingGroup(jobDto.getExclusiveGroupName());
           }
        }
    }

    private JobBatchDto convertToNewDto(JobBatch jobBatch, EvoContext context){

        JobBatchDto jobBatchDto = new JobBatchDto();
        // Id 0 marks a new record; create assigns the real one.
        jobBatchDto.setId(0L);
        jobBatchDto.setCreatedBy( context.getUserPrincipal().getName() );
        jobBatchDto.setCreatedDateTime( new Date().getTime() );
        jobBatchDto.setLastUpdatedBy( context.getUserPrincipal().getName() );
        jobBatchDto.setUpdatedDateTime( new Date().getTime() );

        JobBatchType batchType = JobBatchType.lookup(jobBatch.getBatchType());
        if(batchType == null){
             throw new InvalidParameterException( "Job Batch Type '" + jobBatch.getBatchType() + "' is invalid." );
        }
        jobBatchDto.setBatchType(batchType);
        jobBatchDto.setStatus( JobBatchStatus.PENDING);
        jobBatchDto.setAcknowledged(false);
        jobBatchDto.setJobs(convertJobsToNewDtos(jobBatch, context));

        return jobBatchDto;
    }
    
    private List<JobDto> convertJobsToNewDtos(JobBatch jobBatch, EvoContext context){

        List<JobDto> jobDtoList = new ArrayList<>();

        List<? extends Job> jobList = jobBatch.getJobs();
        if( jobList == null || jobList.isEmpty()){
            throw new InvalidParameterException("Job batch must contain at least one job.");
        }

        // Keep track of the job keys (must be unique within a batch).
        Set<String> jobKeys = new HashSet<String>( );

        for ( int i = 0; i < jobList.size(); i++ ) {

            // Get the job key and check for uniqueness.
        	String jobKey = jobList.get( i ).getUniqueId();
            if ( jobKeys.contains( jobKey ) ) {
                throw new InvalidParameterException(
                		String.format( "Found duplicate job key (%s) in the job batch.", jobKey ) );
            }
            else {
                jobKeys.add( jobKey );
            }

            JobDto jobDto = new JobDto();
            jobDto.setId( 0L );
            jobDto.setCreatedBy( context.getUserPrincipal().getName() );
            jobDto.setStatus( JobStatus.PENDING );
            jobDto.setStatusTime( new Date().getTime() );
            jobDtoList.add(jobDto);
        }

        return jobDtoList;
    }

    List<JobThread> getJobThreads(JobBatch jobBatch, JobBatchType jobBatchType){
        List<JobThread> jobThreads = new ArrayList<>();

        for(Job job : jobBatch.getJobs()){
            // Every job must be the subclass that matches the batch type, or the cast fails.
            switch(jobBatchType) {
                case FIRMWARE_UPDATE:
                    jobThreads.add( new FirmwareUpdateJobThread( (FirmwareUpdateJob)job ) );
                    break;
                case HARDWARE_UPDATE:
                    jobThreads.add( new HardwareUpdateJobThread( (HardwareUpdateJob)job ) );
                    break;
                case HARDWARE_SCAN:
                    jobThreads.add( new HardwareScanJobThread( (HardwareScanJob)job ));
                    break;
                default:
                    throw new InvalidParameterException( "Invalid Job Batch Type: " + jobBatchType.name() );
            }
        }

        return jobThreads;
    }

    private JobDetailsService getJobDetailsService(JobBatchType jobBatchType){
        JobDetailsService jobDetailsService = null;

        // Only these three types have a details service; any other type is rejected.
        switch(jobBatchType){
            case HARDWARE_SCAN:
                jobDetailsService = hardwareScanJobDetailsService;
                break;
            case FIRMWARE_UPDATE:
                jobDetailsService = firmwareUpdateJobDetailsService;
                break;
            case HARDWARE_UPDATE:
                jobDetailsService = hardwareUpdateJobDetailsService;
                break;
            default:
                throw new InvalidParameterException( "Invalid Job Batch Type: " + jobBatchType.name() );
        }

        return jobDetailsService;
    }
}
