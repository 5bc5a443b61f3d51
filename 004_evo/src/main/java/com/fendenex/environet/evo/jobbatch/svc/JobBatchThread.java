package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobBatchDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobBatchEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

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

import org.springframework.context.ApplicationContext;

/**
 * The manager of job threads.  This thread submits them to the thread pool and monitors for gracefully stopping or
 * terminating them, or waits for them to finish normally. This is not 'per se' a thread pool executor.  It is a thread
 * that submits and coordinates multiple job threads inside a base thread pool.  An independent thread is needed:
 *  1) to submit job threads to the pool for processing,
 *  2) to monitor job threads for completion so it can dispose of its internal thread pool, and
 *  3) to indicate that the job batch is completed.
 */
public class JobBatchThread implements Runnable {

    /**
     * Looked up from the application context in the constructor. This object is created with new,
     * so nothing else fills these fields.
     */
    HibernateJobBatchDao hibernateJobBatchDao;
    ImmediateJobBatchService immediateJobBatchService;

    private final String jobBatchId;
    private final List<JobThread> jobThreads;
    private final boolean isPersistent;
    private final String jobBatchLabel;
    private final List<Future<?>> jobThreadFutures = new ArrayList<>();
    private final int threadPoolSize;
    private final int shutdownTimeoutSeconds;
    private final List<SequentialProcessingGroupJobThread> sequentialProcessingGroupJobThreads = new ArrayList<>();

    private ExecutorService jobThreadPool;

    private boolean isCompleted = false;

    /**
     * Checks every argument before touching the application context. A blank id, a null or empty
     * list, or a non-positive size or timeout throws InvalidParameterException.
     */
    public JobBatchThread(String jobBatchId, List<JobThread> jobThreads, int threadPoolSize, int shutdownTimeoutSeconds, boolean isPersistent,
                          ApplicationContext applicationContext) {
        //ensure that the job batch id is not null or blank and the job threads list is not null or empty
        if (StringUtils.isNullOrBlank(jobBatchId)) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_MISSING_ID);
        }

        if (jobThreads == null || jobThreads.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_EMPTY_LIST);
        }

        if (threadPoolSize <= 0) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_THREAD_POOL_SIZE);
        }

        if (shutdownTimeoutSeconds <= 0) {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_INVALID_THREAD_TIMEOUT);
        }

        this.jobBatchId = jobBatchId;
        this.jobThreads = jobThreads;
        this.threadPoolSize = threadPoolSize;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        this.isPersistent = isPersistent;

        // Used only to build log and error messages.
        jobBatchLabel = isPersistent ? "Persistent Job Batch" : "Immediate Job Batch";

        //look up the DAO and the service
        hibernateJobBatchDao = applicationContext.getBean(HibernateJobBatchDao.class);
        immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
    }

    @Override
    public void run() {
        Date startTime = new Date();

        try {

            EvoLogger.info(String.format("%s thread(%s) started.", jobBatchLabel, jobBatchId));

            // Status is written before the pool exists. A missing entity or cache entry throws
            // here, so no job is ever submitted.
            setStatus(JobBatchStatus.IN_PROGRESS);

            //start up the internal thread pool
            startup();

            //split out the job threads into concurrent jobs and sequential jobs
            List<JobThread> concurrentJobs = new ArrayList<>();
            // TreeMap submits the groups in sorted order of their normalized names. Within a
            // group, jobs keep the order of the input list.
            Map<String,List<JobThread>> sequentialJobsMap = new TreeMap<>();

            for (JobThread jobThread : jobThreads) {
                String sequentialProcessingGroup = jobThread.getJob().getSequentialProcessingGroup();

                // A null or blank group means the job runs on its own in the pool.
                if (sequentialProcessingGroup == null || sequentialProcessingGroup.trim().isEmpty()) {
                    concurrentJobs.add(jobThread);
                }
                else {
                    // Group names are trimmed and upper-cased, so " a" and "A" land in the same
                    // group.
                    sequentialProcessingGroup = sequentialProcessingGroup.trim().toUpperCase();
                    if (!sequentialJobsMap.containsKey(sequentialProcessingGroup)) {
                        sequentialJobsMap.put(sequentialProcessingGroup, new ArrayList<>());
                    }

                    sequentialJobsMap.get(sequentialProcessingGroup).add(jobThread);
                }
            }

            //submit each concurrent job thread
            for (JobThread jobThread : concurrentJobs) {
                jobThreadFutures.add(jobThreadPool.submit(jobThread));
            }

            //create a special sequential processing group thread for each list of job threads
            for (List<JobThread> jobThreadList : sequentialJobsMap.values()) {
                // A whole group becomes one pool task. Concurrent jobs and groups share the
                // threadPoolSize slots.
                SequentialProcessingGroupJobThread groupJobThread =
                        new SequentialProcessingGroupJobThread(jobThreadList, shutdownTimeoutSeconds);
                jobThreadFutures.add(jobThreadPool.submit(groupJobThread));
                // Kept so gracefulStop can forward the stop to each group.
                sequentialProcessingGroupJobThreads.add(groupJobThread);
            }

            //wait for all job threads to finish, or an interrupt to occur
            boolean isInterrupted = false;

            while(true) {

                //sleep
                try {
                    // Polls every 3 seconds, so completion is noticed up to 3 seconds late. An
                    // interrupt, such as from Future.cancel(true) in JobManager.forceQuitJobBatch,
                    // ends the wait.
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                    EvoLogger.warning(String.format("%s(%s) interrupted.", jobBatchLabel, jobBatchId));
                    isInterrupted = true;
                    break;
                }

                //check if all the futures are complete
                boolean allJobThreadsDone = true;
                // A cancelled future counts as done, so after gracefulStop this loop also waits for
                // the pool to terminate before it finishes.
                for (Future<?> jobThreadFuture : jobThreadFutures) {
                    if (!jobThreadFuture.isDone()) {
                        allJobThreadsDone = false;
                        break;
                    }
                }
                if (allJobThreadsDone && (!jobThreadPool.isShutdown() || jobThreadPool.isTerminated())) {
                    break;
                }
            }

            // All futures are done here, so shutdown() only releases the pool threads.
            if (!isInterrupted) {
                //normal completion
                jobThreadPool.shutdown();

                // setStatus also sets the completed flag when the status is COMPLETE.
                setStatus(JobBatchStatus.COMPLETE);
            }

            //otherwise shutdown the job batch
            else {
                // Skipped inside shutdown() if the batch was already marked completed.
                shutdown();
            }

            EvoLogger.info(String.format("%s thread(%s) finished.", jobBatchLabel, jobBatchId));

        } catch (Exception e) {
            //if an exception is thrown, set the completed flag to true so that the manager can flag this as a completed job
            EvoLogger.warning(String.format("%s thread(%s) caught an exception.", jobBatchLabel, jobBatchId), e);
            // Marks the batch completed so JobManager drops it from its maps. Rethrowing lets the
            // future record the failure.
            setCompleted();
            throw e;
        }
        finally {
            // Whole seconds, truncated: 2999 ms logs as 2.
            EvoLogger.info(String.format("%s(%s) completed in %d seconds.", jobBatchLabel, jobBatchId,
                    (new Date().getTime() - startTime.getTime())/1000));
        }
    }

    public synchronized boolean isCompleted() {
        return isCompleted;
    }

    private synchronized void setCompleted() {
        this.isCompleted = true;
    }

    /**
     * Runs on the caller's thread. If startup has not yet created the pool, the batch is marked
     * COMPLETE at once.
     */
    public synchronized void gracefulStop() {

        EvoLogger.info(String.format("Start graceful stop %s('%s')", jobBatchLabel, jobBatchId));

        if (jobThreadPool != null) {
            setStatus(JobBatchStatus.STOPPING);

            jobThreadPool.shutdown();

            for (Future<?> jobThreadFuture : jobThreadFutures) {
                if (!jobThreadFuture.isDone()) {
                    // cancel(false) does not interrupt running tasks. Queued tasks never start,
                    // and their futures become done.
                    jobThreadFuture.cancel(false);
                }
            }

            for (SequentialProcessingGroupJobThread groupJobThread : sequentialProcessingGroupJobThreads) {
                groupJobThread.gracefulStop();
            }
        }
        else {
            //if there is no jobThreadPool, set the job batch to complete
            setStatus(JobBatchStatus.COMPLETE);
        }

        if (jobThreads != null) {
            // Every job thread is told to stop, including those inside sequential groups.
            for (JobThread jobThread : jobThreads) {
                jobThread.gracefulStop();
            }
        }

        EvoLogger.info(String.format("End graceful stop %s('%s')", jobBatchLabel, jobBatchId));
    }

    public synchronized void shutdown() {

        // The completed flag makes a repeated shutdown a no-op.
        if (!isCompleted) {
            EvoLogger.info(String.format("Starting shutdown of %s('%s')", jobBatchLabel, jobBatchId));

            if (jobThreadPool != null) {
                setStatus(JobBatchStatus.TERMINATING);

                // Interrupts running tasks and drops any that are still queued.
                jobThreadPool.shutdownNow();

                //now that we have started an immediate shutdown, wait for the threads to terminate
                try {
                    // Waits at most shutdownTimeoutSeconds, then only logs and continues.
                    if (!jobThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                        EvoLogger.warning(String.format("%s(%s) thread did not terminate.", jobBatchLabel, jobBatchId));
                    }
                } catch (InterruptedException e) {
                    EvoLogger.warning(String.format(
                            "%s thread('%s') was interrupted while shutting down. Trying again.", jobBatchLabel, jobBatchId), e);
                    jobThreadPool.shutdownNow();
                    // Restores the interrupt status for the caller.
                    Thread.currentThread().interrupt();
                }

                if (jobThreads != null) {
                    for (JobThread jobThread : jobThreads) {
                        jobThread.shutdown();
                    }
                }
            }

            // Also reached when no pool was ever created, so a batch that never started still ends
            // as COMPLETE.
            setStatus(JobBatchStatus.COMPLETE);
            setCompleted();

            EvoLogger.info(String.format("End shutdown of %s('%s')", jobBatchLabel, jobBatchId));
        }
    }

    /**
     * Creates a thread pool for the job threads.
     */
    private synchronized void startup() {

        //create a new thread pool for all the job threads
        jobThreadPool = Executors.newFixedThreadPool(threadPoolSize);

        EvoLogger.info(String.format("%s(%s) created fixed thread pool executor with %d threads.", jobBatchLabel, jobBatchId, threadPoolSize));
    }

    /**
     * Sets the status of the job batch.  For a persistent job batch this updates the Hibernate entity and fails if
     * the entity identified by the jobBatchId is not found; otherwise the cached job batch is updated.
     * @param status The status value to set.
     */
    private synchronized void setStatus(JobBatchStatus status) {

        //if this is tied to a persistent job
        if (isPersistent) {
            //updates the job batch status in a transaction
            EntityManager em = null;
            // Each status change is its own transaction. Any failure is rolled back and rethrown,
            // so a failure inside run ends the batch through its catch block.
            try {
                em = HibernateTransactionManager.startTransaction();
                JobBatchEntity jobBatchEntity = hibernateJobBatchDao.findById(jobBatchId, em);
                if (jobBatchEntity == null) {
                    throw new RuntimeException(String.format("%s with id %s not found.", jobBatchLabel, jobBatchId));
                }

                jobBatchEntity.setStatus(status);
                // Requires a user principal in EvoContext on the calling thread.
                jobBatchEntity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
                jobBatchEntity.setUpdatedDateTime(new Date().getTime());

                hibernateJobBatchDao.update(jobBatchEntity, em);

                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable t) {
                EvoLogger.warning(String.format("Hibernate commit failed for %s(%s).", jobBatchLabel, jobBatchId), t);
                HibernateTransactionManager.rollbackTransaction(em);

                //kill this thread since we can't continue
                throw t;
            }
        }
        //otherwise update the transient job batch
        else {
            // The cached DTO is modified, then written back through replaceJobBatch.
            JobBatchDto jobBatchDto = immediateJobBatchService.getJobBatch(jobBatchId);
            if (jobBatchDto == null) {
                String message = String.format("%s(%s) is not in the cache.", jobBatchLabel, jobBatchId);
                EvoLogger.warning(message);
                throw new RuntimeException(message);
            }

            jobBatchDto.setStatus(status.name());
            jobBatchDto.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
            jobBatchDto.setUpdatedDateTime(new Date());

            //replace it in the cache
            immediateJobBatchService.replaceJobBatch(jobBatchDto);
        }

        // Reached only after a successful write. A failed write leaves the completed flag
        // unchanged.
        if (status == JobBatchStatus.COMPLETE) {
            setCompleted();
        }
    }
}
