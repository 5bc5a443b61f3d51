package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

/**
 * a runnable job batch object
 */
public class JobBatchThread implements Runnable {
    private long jobBatchId;
    private List<JobThread> jobThreads;
    private boolean isPersistent;
    private String jobBatchLabel;
    /**
     * Holds one future per ungrouped job and one per sequential group. The wait loop in run() and
     * gracefulStop both walk this list.
     */
    private List<Future<?>> jobThreadFutures = new ArrayList<>();
    private ExecutorService jobThreadPool;
    private int threadPoolSize;
    private int shutdownTimeoutSeconds;
    private List<SequentialProcessingGroupJobThread> sequentialProcessingGroupJobThreads = new ArrayList<>();
    /**
     * Read and written only through synchronized methods, so JobManager can poll it from its own
     * thread to decide when to drop this batch.
     */
    private boolean isCompleted = false;
    
    /**
     * Constructor for this class.  jobBatchId, jobThreads, threadPoolSize, shutdownTimeoutSeconds and isPersistent are required.  All validation is done here so if it doesn't throw an exception the class is ready to run.
     */
    public JobBatchThread(long jobBatchId, List<JobThread> jobThreads, int threadPoolSize, int shutdownTimeoutSeconds, boolean isPersistent) {
        // All checks happen before any field is set, so a constructed instance is always runnable.
        if (jobBatchId <= 0) {
            throw new InvalidParameterException("Job batch id was not set.");
        }
        
        if ((jobThreads == null) || (jobThreads.isEmpty())) {
            throw new InvalidParameterException("No jobs to run");
        }
        
        if (threadPoolSize <= 0) {
            throw new InvalidParameterException("Thread pool size must be greater than zero.");
        }
        
        if (shutdownTimeoutSeconds <= 0) {
            throw new InvalidParameterException("Thread shutdown timeout seconds must be greater than zero.");
        }
        
        this.jobBatchId = jobBatchId;
        this.jobThreads = jobThreads;
        this.threadPoolSize = threadPoolSize;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        this.isPersistent = isPersistent;
        
        if (isPersistent)
        {
            jobBatchLabel = "Persistent Job Batch";
        }
        else
        {
            jobBatchLabel = "Immediate Job Batch";
        }
    }
    
    /**
     * local implementation of <link>Runnable</link> interface 
     */
    @Override
    public void run() {
        // Taken before the try so the finally block can always report a duration, even when
        // setStatus fails.
        final Date runStartTime = new Date();
        
        try {
            EvoLogger.info(String.format("%s thread(%d) started.", jobBatchLabel, jobBatchId));
            
            //
            // set job batch status to in-progress
            //
            setStatus(JobBatchStatus.IN_PROGRESS);
            
            //
            // create the job thread pool
            //
            startup();
            
            //
            // create all the job threads
            //
            // We need to process the jobs in a group if they belong to one (to maintain order).  The jobs could
            // be in any order so let's sort them into a list of individual jobs and a list of jobs in each group.
            //
            List<JobThread> individualJobs = new ArrayList<>();
            // TreeMap submits groups in sorted order of their normalised names, whatever order the
            // jobs arrived in.
            Map<String, List<JobThread>> groupedJobs = new TreeMap<>();
            
            for (JobThread jt : jobThreads)
            {
                String group = jt.getJob().getSequentialProcessingGroup();
                
                // A null or blank group means the job has no ordering constraint and gets its own
                // task.
                if ((group == null) || (group.trim().isEmpty()))
                {
                    individualJobs.add(jt);
                }
                else
                {
                    // Trimmed and upper-cased, so " alpha" and "ALPHA" land in the same sequential
                    // group.
                    String gKey = group.trim().toUpperCase();
                    
                    if (!groupedJobs.containsKey(gKey))
                    {
                        groupedJobs.put(gKey, new ArrayList<JobThread>());
                    }
                    
                    groupedJobs.get(gKey).add(jt);
                }
            }
            
            //
            // execute the jobs (with no group affiliation)
            //
            for (JobThread jt : individualJobs)
            {
                jobThreadFutures.add(jobThreadPool.submit(jt));
            }
            
            //
            // execute the group jobs.
            //
            for (List<JobThread> jtg : groupedJobs.values())
            {
                // The whole group is submitted as one task, so it takes one pool thread at a time
                // regardless of its size.
                SequentialProcessingGroupJobThread sgjt = new SequentialProcessingGroupJobThread(jtg);
                jobThreadFutures.add(jobThreadPool.submit(sgjt));
                // Kept so gracefulStop can reach a group that is already running, which cancelling
                // its future alone would not stop.
                sequentialProcessingGroupJobThreads.add(sgjt);
            }
            
            //
            // wait for all the job threads to finish
            //
            boolean isInterrupted = false;
            
            while (true)
            {
                try
                {
                    // Polls every 3 seconds, so completion can be noticed up to 3 seconds late.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    EvoLogger.warning(String.format("%s(%d) interrupted.", jobBatchLabel, jobBatchId));
                    
                    // Set when JobManager interrupts this thread (cancel(true) or shutdownNow).
                    // Catching the exception clears the thread's interrupt flag, so the
                    // awaitTermination inside shutdown() is not cut short.
                    isInterrupted = true;
                    
                    break;
                }
                
                //
                // check job status
                //
                boolean isJobThreadsComplete = true;
                
                for (Future<?> f : jobThreadFutures)
                {
                    // A cancelled future also counts as done, so after gracefulStop this wait also
                    // needs the shut-down pool to terminate.
                    if (!f.isDone())
                    {
                        isJobThreadsComplete = false;
                        
                        break;
                    }
                }

                if (isJobThreadsComplete && (!jobThreadPool.isShutdown() || jobThreadPool.isTerminated()))
                {
                    break;
                }
            }
            
            if (isInterrupted)
            {
                // Interrupts the jobs, waits up to shutdownTimeoutSeconds, then marks the batch
                // COMPLETE.
                shutdown();
            }
            else
            {
                // Every task has finished by now; this only lets the idle pool threads exit.
                jobThreadPool.shutdown();
                // COMPLETE also sets isCompleted, which lets JobManager remove this batch from its
                // maps.
                setStatus(JobBatchStatus.COMPLETE);
            }
            
            EvoLogger.info(String.format("%s thread(%d) finished.", jobBatchLabel, jobBatchId));
        }
        catch (Exception e)
        {
            EvoLogger.warning(String.format("%s thread(%d) caught an exception.", jobBatchLabel, jobBatchId), e);
            
            // Marked completed even though the stored status may not be COMPLETE, so JobManager
            // still drops the batch.
            setCompleted();
            
            // Only unchecked exceptions reach this point, so the rethrow compiles under run()'s
            // signature. It ends up in this batch's Future.
            throw e;
        }
        finally
        {
            final Date runEndTime = new Date();
            
            // Integer division truncates, e.g. 2999 ms is reported as 2 seconds.
            long totalRunTimeSeconds = (runEndTime.getTime() - runStartTime.getTime()) / 1000;
            
            EvoLogger.info(String.format("%s(%d) completed in %d seconds.", jobBatchLabel, jobBatchId, totalRunTimeSeconds));
        }
    }

    /**
     * Is the job batch thread completed?
     * 
     * @return true if completed.
     */
    public synchronized boolean isCompleted() {
        return isCompleted;
    }

    private synchronized void setCompleted() {
        isCompleted = true;
    }
    
    /**
     * Attempt to stop the job from running without interrupting the job thread(s).
     * <p>
     * This method will set the job status to {@link JobBatchStatus#STOPPING STOPPING} but will not update the job status until all job threads can be completed.
     * <p>
     * note: This method can take a while to run depending on how many threads are running.  Don't call from within a web service.
     */
    public synchronized void gracefulStop() {
        // The whole stop runs under this object's lock, so run() blocks at its next setStatus call
        // until the stop returns.
        EvoLogger.info(String.format("Start graceful stop %s('%d')", jobBatchLabel, jobBatchId));

        // A null pool means run() has not reached startup(): the batch is still queued or never
        // started, so it goes straight to COMPLETE. Otherwise it stays STOPPING until run() sees
        // all futures done and the pool terminated.
        if (jobThreadPool != null) {
            //
            // set status (stopping)
            //
            setStatus(JobBatchStatus.STOPPING);

            //
            // Shutdown thread pool
            //
            jobThreadPool.shutdown();

            //
            // cancel any job thread future that is not done
            //
            for (Future<?> f : jobThreadFutures) {
                if (!f.isDone()) {
                    // cancel(false) keeps queued tasks from starting but does not interrupt tasks
                    // that are already running.
                    f.cancel(false);
                }
            }

            //
            // if we have any sequential group job threads then call their graceful stop
            //
            for (SequentialProcessingGroupJobThread sgjt : sequentialProcessingGroupJobThreads) {
                sgjt.gracefulStop();
            }            
        }
        else {
            //
            // no thread pool so we can flip the status to complete
            //
            setStatus(JobBatchStatus.COMPLETE);
        }
        
        //
        // call graceful stop on each job thread
        //
        if (jobThreads != null) {
            for (JobThread jt : jobThreads) {
                // Called on every job, including ones that already finished or never started.
                jt.gracefulStop();
            }
        }
        
        EvoLogger.info(String.format("End graceful stop %s('%d')", jobBatchLabel, jobBatchId));
    }

    /**
     * Attempt to force the job to stop running by interrupting the running threads.
     * <p>
     * After calling this method the job batch will be {@link JobBatchStatus#COMPLETE COMPLETE}.
     * <p>
     * note: This method can take a while to run depending on how many threads are running.  Don't call from within a web service.
     */
    public synchronized void shutdown() {
        // Makes repeat calls a no-op. Both JobManager.forceQuitJobBatch and the interrupted path
        // in run() can reach here.
        if (!isCompleted) {
            EvoLogger.info(String.format("Starting shutdown of %s('%d')", jobBatchLabel, jobBatchId));

            // With no pool, nothing is running, so the batch is only marked COMPLETE.
            if (jobThreadPool != null) {
                //
                // set status (terminating)
                //
                setStatus(JobBatchStatus.TERMINATING);

                //
                // try to stop all running threads
                //
                jobThreadPool.shutdownNow();

                try {
                    //
                    // wait for threads to terminate
                    //
                    if (!jobThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                        // Threads still running after the timeout are left behind; the batch is
                        // marked COMPLETE anyway.
                        EvoLogger.warning(String.format("%s(%d) thread did not terminate.", jobBatchLabel, jobBatchId));
                    }
                }
                catch (InterruptedException e) {
                    EvoLogger.warning(String.format("%s thread('%d') was interrupted while shutting down. Trying again.", jobBatchLabel, jobBatchId), e);

                    // The wait was cut short, so the workers are interrupted again before moving
                    // on.
                    jobThreadPool.shutdownNow();

                    // Restores the flag that catching InterruptedException cleared, so the caller
                    // can still see the interrupt.
                    Thread.currentThread().interrupt();
                }

                //
                // call shutdown on each job thread
                //
                if (jobThreads != null) {
                    for (JobThread jt : jobThreads) {
                        // Runs after the pool has terminated or timed out, whichever comes first.
                        jt.shutdown();
                    }
                }
            }

            setStatus(JobBatchStatus.COMPLETE);
            
            setCompleted();

            EvoLogger.info(String.format("End shutdown of %s('%d')", jobBatchLabel, jobBatchId));
        }
    }

    private synchronized void startup() {
        // At most threadPoolSize tasks run at once. For example, with 20 threads and 25 ungrouped
        // jobs, 5 wait in the queue.
        jobThreadPool = Executors.newFixedThreadPool(threadPoolSize);
        EvoLogger.info(String.format("%s(%d) created fixed thread pool executor with %d threads.", jobBatchLabel, jobBatchId, threadPoolSize));
    }
    
    /*
     * Sets the job batch status and saves it (database or cache).
     */
    private synchronized void setStatus(JobBatchStatus jobBatchStatus) {
        // Persistent batches update their database row. Immediate batches update the copy held by
        // ImmediateJobBatchService.
        if (isPersistent) {
            final HibernateJobBatchDao jobBatchDao = new HibernateJobBatchDao();
            EntityManager entityManager = null;
            
            try {
                // Each status change is its own transaction and is committed before this method
                // returns.
                entityManager = HibernateTransactionManager.startTransaction();
                
                //
                // get the job batch dto
                //
                JobBatchDto jobBatchDto = jobBatchDao.findById(jobBatchId, entityManager);
                
                if (jobBatchDto != null) {
                    //
                    // update the job batch status
                    //
                    jobBatchDto.setStatus(jobBatchStatus);
                    
                    //
                    // audit update
                    //
                    final EvoContext evoContext = new EvoContext();
                    
                    jobBatchDto.setLastUpdatedBy(evoContext.getUserPrincipal().getName());
                    jobBatchDto.setUpdatedDateTime(new Date().getTime());
                    
                    jobBatchDao.update(jobBatchDto, entityManager);

                    //
                    // commit all the pending entity changes
                    //
                    HibernateTransactionManager.commitTransaction(entityManager);
                }
                else {
                    // Thrown inside the try, so a missing row is logged and rolled back like any
                    // other failure.
                    throw new RuntimeException(String.format("%s with id %d not found.", jobBatchLabel, jobBatchId));
                }
            }
            catch (Throwable t) {
                EvoLogger.warning(String.format("Hibernate commit failed for %s(%d).", jobBatchLabel, jobBatchId), t);
                HibernateTransactionManager.rollbackTransaction(entityManager);
                // Rethrowing makes the calling step in run() fail, so the batch does not carry on
                // with an unsaved status.
                throw t;
            }
        }
        else {
            //
            // immediate job batches are cached
            //
            final ImmediateJobBatchService jobBatchService = new ImmediateJobBatchService();
            
            JobBatch cachedJobBatch = jobBatchService.getJobBatch(jobBatchId);
            
            if (cachedJobBatch != null) {
                //
                // update the job batch status
                //
                cachedJobBatch.setStatus(jobBatchStatus.name());
                    
                //
                // audit update
                //
                final EvoContext evoContext = new EvoContext();
                
                cachedJobBatch.setLastUpdatedBy(evoContext.getUserPrincipal().getName());
                // The cached entity takes a Date, while the dto above takes epoch milliseconds.
                cachedJobBatch.setUpdatedDateTime(new Date());
                
                //
                // re-cache the job batch
                //
                jobBatchService.replaceJobBatch(cachedJobBatch);
            }
            else {
                String msg = String.format("%s(%d) is not in the cache.", jobBatchLabel, jobBatchId);
                
                EvoLogger.warning(msg);
                
                throw new RuntimeException(msg);
            }
        }
        
        //
        // if job batch is complete then set the completed flag
        //
        if (jobBatchStatus == JobBatchStatus.COMPLETE) {
            // Only reached after the status was saved. If saving fails, the exception skips this
            // and the flag stays unset.
            setCompleted();
        }
    }
}
