package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchThread;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;

/**
 * A singleton that runs each batch as one JobBatchThread on a fixed pool. A monitor thread ends
 * abandoned batches and clears completed ones.
 */
public class ImmediateJobManager {

	private static final int DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT = 10;
	private static final int DEFAULT_JOB_BATCH_THREAD_COUNT = 4;
	private static final int MAX_JOB_BATCH_THREAD_COUNT = 10;
	private static final int DEFAULT_JOB_THREAD_COUNT = 20;
	private static final int MAX_JOB_THREAD_COUNT = 40;
	// Time after which a job batch that has not been polled is treated as
	// abandoned.
	private static final long LAST_POLLED_EXPIRE_MILLISECONDS = 15000l;

	private static ImmediateJobManager instance = new ImmediateJobManager();

	private ExecutorService jobBatchThreadPool;
	/**
	 * These plain HashMaps are used only inside synchronized methods of this instance.
	 */
	private Map<String, Future<?>> jobBatchThreadFuturesMap = new HashMap<>();
	private Map<String, JobBatchThread> jobBatchThreadMap = new HashMap<>();
	private ExecutorService abandonedJobBatchMonitorPool;
	private boolean isStarted = false;

	/**
	 * Both are given at startup: the service bean, and the context the job batch threads look up
	 * their services in.
	 */
	ImmediateJobBatchService immediateJobBatchService;
	private ApplicationContext applicationContext;

	/**
	 * A private Constructor prevents any other class from instantiating.
	 */
	private ImmediateJobManager() {
	}

	public synchronized static ImmediateJobManager getInstance() {
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Will shutdown the previous instance and create a new instance.
	 */
	public synchronized static void renewInstance() {
		// The new instance is not started; startup must be called on it.
		if (instance != null && instance.isStarted) {
			EvoLogger.warning(instance.getClass().getName() + " was still running.  Shutting it down.");
			instance.shutdown();
		}
		instance = new ImmediateJobManager();
	}

	/**
	 * Shuts down the immediate job manager. Running job batch threads are
	 * interrupted, then this method waits up to the shutdown timeout for them
	 * to terminate.
	 */
	public synchronized void shutdown() {
		if (isStarted) {
			EvoLogger.info("Begin shutdown of immediate job manager.");

			// Kill the batch job monitor.
			abandonedJobBatchMonitorPool.shutdownNow();

			if (jobBatchThreadPool != null) {
				int timeoutSeconds = getShutdownTimeoutSeconds();

				// Disable new tasks and interrupt running ones.
				jobBatchThreadPool.shutdownNow();

				try {
					// Wait a while for existing tasks to terminate.
					if (!jobBatchThreadPool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
						EvoLogger.warning("Immediate job manager did not terminate.");
					}
				} catch (InterruptedException ie) {
					EvoLogger.warning("Immediate job manager thread was interrupted while shutting down the scheduler. Trying again.", ie);

					// (Re-)Cancel if current thread also interrupted.
					jobBatchThreadPool.shutdownNow();

					// Preserve interrupt status.
					Thread.currentThread().interrupt();
				}
			}
			// State is cleared even when tasks did not end within the timeout.
			jobBatchThreadPool = null;
			jobBatchThreadFuturesMap = null;
			jobBatchThreadMap = null;
			isStarted = false;
			EvoLogger.info("Immediate job manager shut down.");
		}
	}

	/**
	 * @return Returns true if immediate jobs are enabled.
	 */
	public static boolean isEnabled() {

		boolean enabled = true;
		return enabled;
	}

	/**
	 * @param batchId
	 *            The batch identifier.
	 * @return Returns the job batch.
	 */
	public static JobBatchDto getJobBatch(String batchId) {

		JobBatchDto jobBatch = null;
		return jobBatch;
	}

	synchronized boolean isStarted() {
		return isStarted;
	}

	/**
	 * Creates the job batch thread pool and starts the job batch clean up job.
	 * @param applicationContext The Spring application context.
	 */
	synchronized void startup(ApplicationContext applicationContext) {
		if (isStarted) {
			// Should never get here.
			throw new RuntimeException("Immediate job manager is already running.");
		}

		this.applicationContext = applicationContext;
		immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);

		int threadCount = getJobBatchThreadCount();
		// The pool size equals the cap checked in addJobThreads, so an accepted batch starts at
		// once rather than waiting in the queue.
		jobBatchThreadPool = Executors.newFixedThreadPool(threadCount);
		EvoLogger.info(String.format("Created fixed thread pool executor with %d threads for immediate job batch processing.", threadCount));
		isStarted = true;
		EvoLogger.info(String.format("Immediate job manager started. Job thread count is %d.  Shutdown timeout is %d.", getJobThreadCount(), getShutdownTimeoutSeconds()));

		abandonedJobBatchMonitorPool = Executors.newSingleThreadExecutor();
		abandonedJobBatchMonitorPool.submit(new JobBatchMonitor());
		EvoLogger.info(String.format("Started \"abandoned job batch\" monitoring thread.", threadCount));

	}

	/**
	 * Will add the job batch threads to the thread pool and keep track of the
	 * resulting future.
	 * 
	 * @param batchId
	 *            The job batch identifier.
	 * @param jobThreads
	 *            A list of job threads that will be run for the job batch.
	 */
	synchronized void addJobThreads(String batchId, List<JobThread> jobThreads) {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		if (jobThreads == null || jobThreads.isEmpty()) {
			throw new RuntimeException("At least one job thread is required.");
		}

		if (StringUtils.isNullOrBlank(batchId)) {
			throw new RuntimeException("Job batch id must be a unique, non-blank string.");
		}

		// The cap counts batches in the map whose thread has not completed. With 4 running, a
		// fifth is rejected rather than queued.
		if (getActiveThreadCount() >= getJobBatchThreadCount()) {
			throw new RuntimeException(String.format("Exceeded maximum number of immediate job batch threads (%d). Try again later.", getJobBatchThreadCount()));
		}

		EvoLogger.info(String.format("Adding job batch(%s) to the job batch thread pool with %d job threads.", batchId, jobThreads.size()));
		// Each batch may run up to getJobThreadCount() jobs at a time, 20 by default.
		JobBatchThread jbt = new JobBatchThread(batchId, jobThreads, getJobThreadCount(), getShutdownTimeoutSeconds(), false,
				applicationContext);
		jobBatchThreadMap.put(batchId, jbt);
		jobBatchThreadFuturesMap.put(batchId, jobBatchThreadPool.submit(jbt));
		EvoLogger.info(String.format("Active job batch thread count after adding job batch(%s) is %d.", batchId, getActiveThreadCount()));
	}

	/**
	 * Stops the job batch, allowing currently running jobs to complete.
	 * 
	 * @param batchId
	 *            The job batch identifier.
	 */
	synchronized void gracefulStopJobBatch(String batchId) {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		// Unknown ids and finished batches are a no-op.
		if (!StringUtils.isNullOrBlank(batchId)) {
			Future<?> future = jobBatchThreadFuturesMap.get(batchId);
			if (future != null && !future.isDone()) {
				// Passing false does not interrupt the batch thread, and gracefulStop lets running
				// jobs finish.
				future.cancel(false);
				JobBatchThread jbt = jobBatchThreadMap.get(batchId);
				if (jbt != null) {
					jbt.gracefulStop();
				}
			}
		}
	}

	/**
	 * Aborts the job batch, interrupting the currently running jobs.
	 * 
	 * @param batchId
	 *            The job batch identifier.
	 */
	synchronized void forceQuitJobBatch(String batchId) {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		if (!StringUtils.isNullOrBlank(batchId)) {
			Future<?> future = jobBatchThreadFuturesMap.get(batchId);
			if (future != null && (!future.isDone() || future.isCancelled())) {
				// Passing true interrupts the batch thread before its jobs are shut down.
				future.cancel(true);
				JobBatchThread jbt = jobBatchThreadMap.get(batchId);
				if (jbt != null) {
					jbt.shutdown();
				}
			}
		}
	}

	/**
	 * @return Returns the amount of time in seconds to wait before shutting
	 *         down the immediate job batch threads.
	 */
	static int getShutdownTimeoutSeconds() {

		int timeout = DEFAULT_JOB_MANAGER_SHUTDOWN_TIMEOUT;
		return timeout;
	}

	/**
	 * Will determine the number of threads to create in the job batch thread
	 * pool for the server.
	 * 
	 * @return Returns the number of active threads the server should run.
	 *         Minimum one, maximum 10. Default is four.
	 */
	static int getJobBatchThreadCount() {

		int threadCount = DEFAULT_JOB_BATCH_THREAD_COUNT;
		// The value is capped at MAX_JOB_BATCH_THREAD_COUNT, and a value of zero or less falls
		// back to the default. With 4, neither branch runs.
		if (threadCount <= 0) {
			// Should never get here.
			threadCount = DEFAULT_JOB_BATCH_THREAD_COUNT;
		} else if (threadCount > MAX_JOB_BATCH_THREAD_COUNT) {
			EvoLogger.warning(String.format("Immediate job manager: job batch thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", threadCount, MAX_JOB_BATCH_THREAD_COUNT));
			threadCount = MAX_JOB_BATCH_THREAD_COUNT;
		}
		return threadCount;
	}

	/**
	 * Will determine the number of threads a single job batch is allowed to
	 * create when running a job batch.
	 * 
	 * @return Returns the number of active job threads a job batch will run.
	 *         Minimum one, maximum 40. Default is 20.
	 */
	static int getJobThreadCount() {

		int threadCount = DEFAULT_JOB_THREAD_COUNT;
		// The value is capped at MAX_JOB_THREAD_COUNT, and a value of zero or less falls back to
		// the default.
		if (threadCount <= 0) {
			// Should never get here.
			threadCount = DEFAULT_JOB_THREAD_COUNT;
		} else if (threadCount > MAX_JOB_THREAD_COUNT) {
			EvoLogger.warning(String.format("Immediate job manager: job thread count setting '%d' exceeds maximum of '%d'. Using the maximum instead.", threadCount, MAX_JOB_THREAD_COUNT));
			threadCount = MAX_JOB_THREAD_COUNT;
		}
		return threadCount;
	}

	private synchronized int getActiveThreadCount() {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		int count = 0;
		if (!jobBatchThreadMap.isEmpty()) {
			for (JobBatchThread t : jobBatchThreadMap.values()) {
				if (!t.isCompleted()) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * A completed batch is kept until it has gone 15 s without a poll, so its final state can
	 * still be read. One with no timestamp is removed on the next pass.
	 */
	private synchronized void removeCompletedJobBatches() {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		List<String> batchIdsForRemoval = new ArrayList<>();
		for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
			String batchId = entry.getKey();
			JobBatchThread thread = entry.getValue();
			if (thread.isCompleted()) {
				Date lastPolledTimestamp = immediateJobBatchService.getJobBatchLastPolledTimestamp(batchId);
				long millisecondsSinceLastPolled = 0;
				if (lastPolledTimestamp != null) {
					millisecondsSinceLastPolled = new Date().getTime() - lastPolledTimestamp.getTime();
				}
				if (lastPolledTimestamp == null || millisecondsSinceLastPolled > LAST_POLLED_EXPIRE_MILLISECONDS) {
					batchIdsForRemoval.add(batchId);
				}
			}
		}

		for (String batchId : batchIdsForRemoval) {
			EvoLogger.info(String.format("Removing job batch(%s) thread and future from maps.", batchId));
			jobBatchThreadMap.remove(batchId);
			jobBatchThreadFuturesMap.remove(batchId);
			immediateJobBatchService.deleteJobBatch(batchId);
		}
	}

	/**
	 * Only running batches that have a timestamp are checked. The caches are cleared even if the
	 * forced quit fails. The thread and future stay in the maps until removeCompletedJobBatches
	 * sees the thread completed.
	 */
	private synchronized void terminateAbandonedJobBatches() {
		if (!isStarted) {
			throw new RuntimeException("Immediate job manager is not running.");
		}

		for (Map.Entry<String, JobBatchThread> entry : jobBatchThreadMap.entrySet()) {
			String batchId = entry.getKey();
			JobBatchThread thread = entry.getValue();
			if (!thread.isCompleted()) {
				Date lastPolledTimestamp = immediateJobBatchService.getJobBatchLastPolledTimestamp(batchId);
				if (lastPolledTimestamp != null) {
					// How long since the UI polled this job.
					long millisecondsSinceLastPolled = new Date().getTime() - lastPolledTimestamp.getTime();

					// If the UI hasn't polled this job for X seconds, terminate
					// the job batch.
					if (millisecondsSinceLastPolled > LAST_POLLED_EXPIRE_MILLISECONDS) {
						EvoLogger.info(String.format("Terminating abandonded job batch(%s).", batchId));

						try {
							forceQuitJobBatch(batchId);
						} catch (Exception e) {
							EvoLogger.warning(String.format("Failed to terminate abandonded job batch(%s).", batchId), e);
						}
						immediateJobBatchService.deleteJobBatch(batchId);
					}
				}
			}
		}
	}

	private class JobBatchMonitor implements Runnable {

		private static final long MONITOR_SLEEP_MILLISECONDS = 2000;

		@Override
		public void run() {
			// Abandoned batches are ended before completed ones are cleared. An exception from
			// either pass ends this loop.
			while (true) {
				terminateAbandonedJobBatches();
				removeCompletedJobBatches();
				// shutdownNow in shutdown interrupts this thread; the flag is checked here and
				// also ends the sleep.
				if (Thread.currentThread().isInterrupted()) {
					EvoLogger.warning("Job batch monitor interrupted.");
					break;
				}
				try {
					Thread.sleep(MONITOR_SLEEP_MILLISECONDS);
				} catch (InterruptedException ie1) {
					EvoLogger.warning("Job batch monitor interrupted.");
					break;
				}
			}
		}
	}
}
