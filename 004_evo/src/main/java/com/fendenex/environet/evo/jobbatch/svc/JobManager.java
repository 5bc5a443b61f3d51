package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This singleton manages processing job batches. It is designed to ensure that:
 * 1) only one job batch is processed at a time,
 * 2) multiple job threads can be processed in parallel and a graceful completion monitor enacted for stopping threads or waiting for
 *    threads to complete,
 * 3) force quit of an in-progress job batch thread on shutdown, and
 * 4) removal of completed job batches from the maps.
 * Job batches are run by a single thread executor created at startup, so they are processed one at a time in order
 * of request arrival. Each job batch thread creates its own internal thread pool, sized to the job thread count, for
 * concurrent processing of the job threads in the job batch.
 */
public class JobManager implements ApplicationContextAware {

    /**
     * Static, so it is shared by every instance, including the one created by renewInstance.
     */
    private static ApplicationContext applicationContext;

    private static JobManager instance = new JobManager();

    private ExecutorService jobBatchThreadPool;
    private Map<String, Future<?>> jobBatchThreadFuturesMap = new HashMap<>();
    private Map<String, JobBatchThread> jobBatchThreadMap = new HashMap<>();
    private int jobThreadCount;
    private int shutdownTimeoutSeconds;
    private boolean isStarted = false;

    //private constructor
    private JobManager() {
    }

    /**
     * Locks the class, the same lock renewInstance uses.
     */
    public synchronized static JobManager getInstance() {
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Shuts down the job manager if running and renews the singleton instance.
     */
    public synchronized static void renewInstance() {
        // The old instance is shut down before it is replaced, so its running batch is
        // interrupted.
        if (instance != null && instance.isStarted) {
            EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
            instance.shutdown();
        }
        instance = new JobManager();
    }

    /**
     * Shuts down the job manager.
     */
    public synchronized void shutdown() {

        if (isStarted) {
            EvoLogger.info("Begin shutdown of job manager.");

            //now for immediate shutdown of jobBatchThreadPool and cancel the current operation
            if (jobBatchThreadPool != null) {

                //start an immediate shutdown of anything that is being worked on in the thread pool
                jobBatchThreadPool.shutdownNow();

                //now that we have started an immediate shutdown, wait for the threads to terminate
                try {
                    // shutdownNow interrupts the running job batch thread. Its polling loop then
                    // runs that batch's own shutdown.
                    if (!jobBatchThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                        //we timed out

                        EvoLogger.warning("Job manager did not terminate.");
                    }
                } catch (InterruptedException e) {
                    EvoLogger.warning("Job manager thread was interrupted while shutting down the scheduler. Trying again.", e);
                    jobBatchThreadPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            //allow this to be released to the gc
            jobBatchThreadPool = null;

            //clear out the future and job batch thread maps
            jobBatchThreadFuturesMap = new HashMap<>();
            jobBatchThreadMap = new HashMap<>();

            isStarted = false;

            EvoLogger.info("Job manager shut down.");
        }
    }

    synchronized boolean isStarted() {
        return isStarted;
    }

    /**
     * Starts up the job manager.
     * @param jobThreadCount Thread count for job threads.
     * @param shutdownTimeoutSeconds The shutdown timeout period in seconds.
     */
    synchronized void startup(int jobThreadCount, int shutdownTimeoutSeconds) {

        // Rejects a second startup while running.
        if (isStarted) {
            throw new RuntimeException("Job manager is already running.");
        }

        this.jobThreadCount = jobThreadCount;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;

        //create a new single thread executor pool for job batch processing
        jobBatchThreadPool = Executors.newSingleThreadExecutor();

        EvoLogger.info("Created single thread executor for sequential job batch processing.");

        isStarted = true;

        EvoLogger.info(String.format("Job manager started. Job thread count is %d.  Shutdown timeout is %d.",
                jobThreadCount, shutdownTimeoutSeconds));
    }

    /**
     * Verifies that the input list of JobThread's is not empty, then starts up a job batch thread.
     * @param jobBatchId The job batch identifier.
     * @param jobThreads The list of job threads.
     */
    synchronized void addJobThreads(String jobBatchId, List<JobThread> jobThreads) {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }

        //ensure that the job threads list is not null or empty
        if (jobThreads != null && !jobThreads.isEmpty()) {

            EvoLogger.info(String.format("Adding job batch(%s) to the job batch thread pool with %d job threads.", jobBatchId, jobThreads.size()));

            //create a job batch thread to manage the job threads
            JobBatchThread jobBatchThread = new JobBatchThread(jobBatchId, jobThreads, jobThreadCount, shutdownTimeoutSeconds, true,
                    applicationContext);
            //put job batch thread in the map
            jobBatchThreadMap.put(jobBatchId, jobBatchThread);
            //submit job batch thread to the job batch thread pool and put future in the map
            jobBatchThreadFuturesMap.put(jobBatchId, jobBatchThreadPool.submit(jobBatchThread));
        }

        //remove jobBatchThreads that are completed
        removeCompletedJobBatchesFromMaps();
    }

    /**
     * Attempts to stop an in-progress job batch identified by jobBatchId.
     * @param jobBatchId The job batch identifier.
     */
    synchronized void gracefulStopJobBatch(String jobBatchId) {

        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }

        if (!StringUtils.isNullOrBlank(jobBatchId)) {

            //retrieve the job batch future by id and cancel it, then gracefully stop the job batch thread
            Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);

            // Finished or already cancelled batches are left alone.
            if (jobBatchThreadFuture != null && !jobBatchThreadFuture.isDone()) {
                // A queued batch will not start. A running one is not interrupted; gracefulStop
                // winds down its jobs instead.
                jobBatchThreadFuture.cancel(false);

                JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
                if (jobBatchThread != null) {
                    jobBatchThread.gracefulStop();
                }
            }
        }

        //NOTE: removal of the cancelled job batch from the map is done on the next invocation of addJobThreads()
    }

    /**
     * Terminates an in-progress job batch immediately.
     * @param jobBatchId The job batch identifier.
     */
    synchronized void forceQuitJobBatch(String jobBatchId) {

        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }

        if (!StringUtils.isNullOrBlank(jobBatchId)) {

            //retrieve the job batch future by id and cancel it, then shut down the job batch thread
            Future<?> jobBatchThreadFuture = jobBatchThreadFuturesMap.get(jobBatchId);

            if (jobBatchThreadFuture != null && !jobBatchThreadFuture.isDone()) {
                // Interrupts a running batch, so both its polling loop and the call below may run
                // shutdown. The completed flag makes the second call a no-op.
                jobBatchThreadFuture.cancel(true);

                JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
                if (jobBatchThread != null) {
                    jobBatchThread.shutdown();
                }
            }
        }

        //NOTE: removal of the cancelled job batch from the map is done on the next invocation of addJobThreads()
    }

    /**
     * Removes cancelled or completed job batches from the in-progress processing maps.
     */
    private synchronized void removeCompletedJobBatchesFromMaps() {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }

        List<String> completedJobBatchIds = new ArrayList<>();

        //loop through job batch thread map collecting the completed job batches
        for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
            String jobBatchId = entry.getKey();
            JobBatchThread jobBatchThread = entry.getValue();

            //if the thread is completed, remove it from the maps
            if (jobBatchThread.isCompleted()) {
                completedJobBatchIds.add(jobBatchId);
            }
        }

        //now remove the completed jobBatch threads from the map
        for (String jobBatchId : completedJobBatchIds) {
            EvoLogger.info(String.format("Removing job batch(%s) thread and future from maps.", jobBatchId));
            jobBatchThreadMap.remove(jobBatchId);
            jobBatchThreadFuturesMap.remove(jobBatchId);
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        JobManager.applicationContext = applicationContext;
    }
}
