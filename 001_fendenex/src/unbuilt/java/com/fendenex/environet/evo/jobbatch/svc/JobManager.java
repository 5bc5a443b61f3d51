package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.EvoProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Every method that touches the executor or the maps holds the instance
 * lock.
 */
public class JobManager {
    private static final int DEFAULT_JOB_THREAD_COUNT = 20;
    private static final int MAX_JOB_THREAD_COUNT = 40;
    private static final int DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT = 10;  // Number of seconds to wait for threads to shutdown before reporting a failure.
    
    private static JobManager instance = new JobManager();
    
    private ExecutorService jobBatchThreadPool;
    /**
     * Both maps are keyed by batch id and updated together. Entries are pruned once the batch
     * thread reports completed.
     */
    private Map<Long, Future<?>> jobBatchThreadFuturesMap = new HashMap<>();
    private Map<Long, JobBatchThread> jobBatchThreadMap = new HashMap<>();
    private boolean isStarted = false;
    
    /**
     * constructor for this class (hidden in order to prevent multiple instances)
     */
    private JobManager() {
    }
    
    /**
     * get the job manager instance
     * 
     * @return singleton instance
     */
    public static synchronized JobManager getInstance() {
        return instance;
    }
    
    /**
     * overridden to prevent copying of the singleton instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /**
     * Create a new instance (shutting down the old one if necessary).
     */
    public static synchronized void renewInstance() {
        // The old instance's executor is shut down first, so its batch thread does not outlive the
        // replacement.
        if(instance != null && instance.isStarted) {
            EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
            instance.shutdown();
        }
        instance = new JobManager();
    }

    /**
     * shutdown the job manager
     */
    public synchronized void shutdown() {
        if (isStarted) {
            EvoLogger.info("Begin shutdown of job manager.");
            
            if (jobBatchThreadPool != null) {
                int shutdownTimeoutSeconds = getShutdownTimeoutSeconds();
                
                // Interrupts the running batch thread, which then shuts down its own jobs from its
                // wait loop. Batches still queued never start, so run() never changes their
                // status.
                jobBatchThreadPool.shutdownNow();
                
                try {
                    if(!jobBatchThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                        EvoLogger.warning("Job manager did not terminate.");
                    }
                }
                catch(InterruptedException e) {
                    // NOTE: If we get interrupted during termination it will cause the thread to not shutdown so call
                    // shutdownNow again and also set the interrupted flag in the thread object for good measure.
                    EvoLogger.warning("Job manager thread was interrupted while shutting down the scheduler. Trying again.", e);
                    
                    jobBatchThreadPool.shutdownNow();
                    
                    Thread.currentThread().interrupt();
                }
            }
            
            // After this, the isStarted checks stop any method from reaching the nulled maps.
            jobBatchThreadPool = null;
            jobBatchThreadFuturesMap = null;
            jobBatchThreadMap = null;
            isStarted = false;

            EvoLogger.info("Job manager shut down.");
        }
    }

    /**
     * determine if the job manager is enabled by the job manager enabled property.
     * 
     * @return true if enabled otherwise false.
     */
    public static boolean isEnabled() {
        // A missing property, or any value other than "true" (in any case), means disabled.
        return Boolean.parseBoolean(EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_ENABLED));
    }
    
    /**
     * Is the job manager started?
     * 
     * @return true if running.
     */
    synchronized boolean isStarted() {
        return isStarted;
    }

    /**
     * Start the job manager
     */
    synchronized void startup() {
        if (isStarted) {
            throw new RuntimeException("Job manager is already running.");
        }
        
        //
        // create an executor service with a single thread
        //
        jobBatchThreadPool = Executors.newSingleThreadExecutor();
        
        EvoLogger.info("Created single thread executor for sequential job batch processing.");
        
        // Only one batch runs at a time. The others wait in this single-thread executor, while
        // jobs inside a batch use that batch's own pool of getJobThreadCount() threads.
        isStarted = true;
        
        EvoLogger.info(String.format("Job manager started. Job thread count is %d.  Shutdown timeout is %d.", getJobThreadCount(), getShutdownTimeoutSeconds()));
    }
    
    /**
     * Attempt to add the job to the executor.  JobBatch validation is done in {@link JobBatchThread JobBatchThread}.
     * 
     * @param jobBatchId job batch ID
     * @param jobThreads the job threads for the job batch.
     */
    synchronized void addJobThreads(long jobBatchId, List<JobThread> jobThreads) {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }
        
        // A null or empty list is skipped here rather than rejected by JobBatchThread's
        // constructor.
        if ((jobThreads != null) && (!jobThreads.isEmpty())) {
            EvoLogger.info(String.format("Adding job batch(%d) to the job batch thread pool with %d job threads.", jobBatchId, jobThreads.size()));
            
            // Thread count and timeout are read from properties at each add, so changed settings
            // apply to later batches. A timeout property of 0 or less makes the constructor throw.
            final JobBatchThread jobBatchThread = new JobBatchThread(jobBatchId, jobThreads, getJobThreadCount(), getShutdownTimeoutSeconds(), true);
            
            // Adding the same id again replaces the earlier thread and future in both maps.
            jobBatchThreadMap.put(jobBatchId, jobBatchThread);
            
            jobBatchThreadFuturesMap.put(jobBatchId, jobBatchThreadPool.submit(jobBatchThread));
        }
        
        //
        // Since we already have the lock let's get rid of any completed jobs
        //
        removeCompletedJobBatchesFromMaps();
    }
    
    /**
     * Stop a running job batch thread.  The JobBatchThread class will update the job status before stopping.
     * 
     * @param jobBatchId job batch id to stop
     */
    synchronized void gracefulStopJobBatch(long jobBatchId) {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }
        
        if (jobBatchId > 0) {
            //
            // get the future object
            //
            Future<?> jobBatchFuture = jobBatchThreadFuturesMap.get(jobBatchId);
            
            if (jobBatchFuture != null) {
                // Finished batches are ignored, so stopping one twice does nothing.
                if (!jobBatchFuture.isDone()) {
                    //
                    // cancel the future
                    // note: job status will be updated by the job batch thread
                    //
                    jobBatchFuture.cancel(false);
                    
                    //
                    // get the thread
                    //
                    final JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
                    
                    if (jobBatchThread != null) {
                        // For a queued batch, the cancel keeps it from running and gracefulStop
                        // finds no pool and marks it COMPLETE. For a running one, its jobs are
                        // stopped without interrupts.
                        jobBatchThread.gracefulStop();
                    }
                }
            }
        }
    }

    /**
     * Force a running job batch thread to quit.  The JobBatchThread class will update the job status before stopping.
     * 
     * @param jobBatchId job batch id to stop
     */
    synchronized void forceQuitJobBatch(long jobBatchId) {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }
        
        if (jobBatchId > 0) {
            //
            // get the future object
            //
            Future<?> jobBatchFuture = jobBatchThreadFuturesMap.get(jobBatchId);
            
            if (jobBatchFuture != null) {
                if (!jobBatchFuture.isDone()) {
                    //
                    // cancel the future
                    // note: job status will be updated by the job batch thread
                    //
                    jobBatchFuture.cancel(true);
                    
                    //
                    // get the thread
                    //
                    final JobBatchThread jobBatchThread = jobBatchThreadMap.get(jobBatchId);
                    
                    if (jobBatchThread != null) {
                        // cancel(true) has interrupted the running batch thread. Its own path into
                        // shutdown() becomes a no-op once this call marks it completed.
                        jobBatchThread.shutdown();
                    }
                }
            }
        }
    }

    static int getShutdownTimeoutSeconds() {
        int timeoutSeconds = DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT; // The default
            
        // A missing or non-numeric value keeps the 10-second default. Integer.valueOf(null) also
        // throws NumberFormatException.
        String timeoutString = EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_SHUTDOWN_TIMEOUT);

        try {
            // Parse into a local so the default is kept if parsing fails.
            int masterTimeout = Integer.valueOf(timeoutString);
            
            timeoutSeconds = masterTimeout;
        }
        catch(NumberFormatException e) {
            EvoLogger.warning(String.format("Invalid job manager shutdown timeout setting '%s'. Using %d seconds.", timeoutString, DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT), e);
        }
        
        return timeoutSeconds;        
    }
    
    static int getJobThreadCount() {
        int jobThreadCount = DEFAULT_JOB_THREAD_COUNT;
        
        String jobThreadCountString = EvoProperties.getInstance().getProperty(EvoProperties.Key.JOB_MANAGER_THREADCOUNT);

        try {
            // Parse into a local so the default is kept if parsing fails.
            int masterJobThreadCount = Integer.valueOf(jobThreadCountString);
            
            jobThreadCount = masterJobThreadCount;
        }
        catch(NumberFormatException e) {
            // Ignore and use the default
        }
        
        // Have a sanity check for both the minimum and maximum allowed amounts.
        if(jobThreadCount <= 0) {
            // Zero or negative falls back to 20 silently. Values above 40 are clamped with a
            // warning, e.g. 64 becomes 40.
            jobThreadCount = DEFAULT_JOB_THREAD_COUNT;
        }
        else if(jobThreadCount > MAX_JOB_THREAD_COUNT) {
            EvoLogger.warning(String.format("Job manager thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", jobThreadCount, MAX_JOB_THREAD_COUNT));
            
            jobThreadCount = MAX_JOB_THREAD_COUNT;
        }
        
        return jobThreadCount;
    }

    private synchronized void removeCompletedJobBatchesFromMaps() {
        if (!isStarted) {
            throw new RuntimeException("Job manager is not running.");
        }
        
        List<Long> completedJobBatchIdList = new ArrayList<>();
        
        // Ids are collected first because removing entries while iterating entrySet would throw
        // ConcurrentModificationException.
        for (Map.Entry<Long, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
            long jobBatchId = entry.getKey().longValue();
            JobBatchThread jobBatchThread = entry.getValue();
            
            if (jobBatchThread.isCompleted()) {
                completedJobBatchIdList.add(Long.valueOf(jobBatchId));
            }
        }
        
        for (Long jobBatchId : completedJobBatchIdList) {
            EvoLogger.info(String.format("Removing job batch(%d) thread and future from maps.", jobBatchId.longValue()));
            
            jobBatchThreadMap.remove(jobBatchId);
            jobBatchThreadFuturesMap.remove(jobBatchId);
        }
    }
}
