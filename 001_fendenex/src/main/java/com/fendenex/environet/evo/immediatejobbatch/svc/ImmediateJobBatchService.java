package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanJobDetailsService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc.IpScanJobThread;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.Job;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps immediate job batches and their jobs in static maps, so every instance of this service
 * shares one store. Only clones go in and only clones come out, so callers never hold the cached
 * objects.
 */
public class ImmediateJobBatchService {

	/**
	 * Ids start at 1 and only grow for the life of the JVM. addJobThreads rejects ids of zero or
	 * less, so the start value must stay positive.
	 */
	private static final AtomicLong JOB_BATCH_SEQUENCE_ID_GENERATOR = new AtomicLong(1l);
	private static final AtomicLong JOB_SEQUENCE_ID_GENERATOR = new AtomicLong(1l);
	/**
	 * Each cached batch holds its own job clones. The current per-job state lives in JOB_CACHE,
	 * which replaceJob updates and from which getJobBatch rebuilds the job list.
	 */
	private static final Map<Long, JobBatch> JOB_BATCH_CACHE = new ConcurrentHashMap<>();
	private static final Map<Long, Job> JOB_CACHE = new ConcurrentHashMap<>();
	/**
	 * A batch counts as live while it has an entry here. The keep-alive and updateJobBatch do
	 * nothing for a batch without one.
	 */
	private static final Map<Long, Date> JOB_BATCH_LAST_POLLED_TIMESTAMPS = new ConcurrentHashMap<>();

	private ImmediateJobManager jobManager;
	private IpScanJobDetailsService ipScanJobDetailsService;

	public ImmediateJobBatchService() {
		jobManager = ImmediateJobManager.getInstance();
		ipScanJobDetailsService = new IpScanJobDetailsService();
	}

	/**
	 * Updates the last polled timestamp of the job batch so that it is not
	 * treated as abandoned, then returns the job batch.
	 * 
	 * @param batchId
	 *            The identifier for the job batch.
	 * @return Will return the job batch details.
	 */
	public JobBatch getJobBatchKeepAlive(long batchId) {

		// The timestamp is only refreshed when an entry already exists, so polling a deleted batch
		// does not bring it back.
		updateJobBatchLastPolledTimestamp(batchId);
		return getJobBatch(batchId);
	}

	/**
	 * @param batchId
	 *            The identifier for the job batch.
	 * @return Will return the job batch details.
	 */
	public JobBatch getJobBatch(long batchId) {

		// Returns null when the batch is not cached.
		JobBatch jobBatch = JOB_BATCH_CACHE.get(batchId);
		if (jobBatch != null) {
			ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
			if (type == null) {
				throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
			}
			ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
			List<Job> jobDetails = new ArrayList<Job>();
			// The cached batch's own job list is replaced with the current JOB_CACHE copies,
			// picking up changes made by replaceJob. Any job id with no JOB_CACHE entry throws.
			for (Job job : jobBatch.getJobs()) {
				Job j = getJob(job.getId(), jobDetailsService);
				if (j == null) {
					throw new RuntimeException(String.format("Job (%d) is not in the cache.", job.getId()));
				} else {
					jobDetails.add(j);
				}
			}
			jobBatch.setJobs(jobDetails);
		}
		return cloneJobBatch(jobBatch);
	}

	/**
	 * @param jobId
	 *            The identifier for the job.
	 * @return Will return the job details.
	 */
	public Job getJob(long jobId) {

		JobBatch jobBatch = null;
		// This is a linear scan over every job of every batch, needed only to find the batch type;
		// the first match wins.
		for (JobBatch jb : JOB_BATCH_CACHE.values()) {
			for (Job job : jb.getJobs()) {
				if (job.getId() == jobId) {
					jobBatch = jb;
					break;
				}
			}
			if (jobBatch != null) {
				break;
			}
		}

		if (jobBatch == null) {
			throw new RuntimeException(String.format("Job batch (%d) is not in the cache.", jobId));
		}

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);

		return getJob(jobId, jobDetailsService);
	}

	/**
	 * Note that this method does not validate the job batch information.
	 * 
	 * @param jobBatch
	 *            A previously created job batch that will be inserted into the
	 *            cache.
	 */
	public void replaceJobBatch(JobBatch jobBatch) {

		if (jobBatch == null) {
			return;
		}

		// Only existing batches can be replaced. A clone is stored so later changes by the caller
		// do not reach the cache.
		if (!JOB_BATCH_CACHE.containsKey(jobBatch.getId())) {
			throw new RuntimeException(String.format("Job batch (%d) is not in the cache.", jobBatch.getId()));
		}
		JOB_BATCH_CACHE.put(jobBatch.getId(), cloneJobBatch(jobBatch));
	}

	/**
	 * Note that this method does not validate the job information.
	 * 
	 * @param job
	 *            A previously created job that will be inserted into the cache.
	 */
	public void replaceJob(Job job) {

		if (job == null) {
			return;
		}

		if (!JOB_CACHE.containsKey(job.getId())) {
			throw new RuntimeException(String.format("Job (%d) is not in the cache.", job.getId()));
		}

		// The owning batch is looked up only for its type, which picks the service that clones the
		// job.
		JobBatch jobBatch = null;
		for (JobBatch jb : JOB_BATCH_CACHE.values()) {
			for (Job j : jb.getJobs()) {
				if (j.getId() == job.getId()) {
					jobBatch = jb;
					break;
				}
			}
			if (jobBatch != null) {
				break;
			}
		}

		if (jobBatch == null) {
			throw new RuntimeException(String.format("Could not find the job batch for job id (%d).", job.getId()));
		}

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);

		// Only JOB_CACHE changes here. The batch's job list follows on the next getJobBatch.
		JOB_CACHE.put(job.getId(), cloneJob(job, jobDetailsService));
	}

	/**
	 * Removes the job batch and associated jobs from the cache.
	 * 
	 * @param batchId
	 */
	public void deleteJobBatch(long batchId) {

		EvoLogger.info(String.format("Removing job batch (%d) from caches.", batchId));
		// The timestamp goes first, so keep-alive and updateJobBatch stop treating the batch as
		// live. The batch entry is removed last, after its jobs.
		JOB_BATCH_LAST_POLLED_TIMESTAMPS.remove(batchId);
		JobBatch jobBatch = JOB_BATCH_CACHE.get(batchId);
		if (jobBatch != null) {
			List<Job> jobs = jobBatch.getJobs();
			if (jobs != null) {
				for (Job j : jobs) {
					JOB_CACHE.remove(j.getId());
				}
			}
		}

		JOB_BATCH_CACHE.remove(batchId);
	}

	/**
	 * @param batchId
	 * @return Returns the date/time of when the job batch was last polled.
	 */
	public Date getJobBatchLastPolledTimestamp(long batchId) {
		return JOB_BATCH_LAST_POLLED_TIMESTAMPS.get(batchId);
	}

	public JobBatch createJobBatch(JobBatch jobBatch, EvoContext context) {

		if (!ImmediateJobManager.getInstance().isStarted()) {
			throw new InvalidParameterException("Immediate Job manager is not running.");
		}

		if (jobBatch == null) {
			throw new InvalidParameterException("Job batch cannot be null.");
		}

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}

		// An empty batch is rejected here because addJobThreads also requires at least one thread.
		if (jobBatch.getJobs() == null || jobBatch.getJobs().isEmpty()) {
			throw new InvalidParameterException("No jobs to run.");
		}

		// Make sure there are no duplicate jobs with the same unique key.
		List<String> uniqueJobs = new ArrayList<>();
		for (Job job : jobBatch.getJobs()) {
			if (job == null) {
				throw new InvalidParameterException("Empty job found.");
			}

			// List.contains uses equals and matches null, so two jobs with a null unique id count
			// as duplicates.
			String jobKey = job.getUniqueId();
			if (uniqueJobs.contains(jobKey)) {
				throw new InvalidParameterException(String.format("Found duplicate job key (%s) in the job batch.", jobKey));
			} else {
				uniqueJobs.add(jobKey);
			}
		}

		// Validate job details.
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
		jobDetailsService.validateJobDetails(jobBatch);

		// Ids are drawn only after every check has passed, so a rejected batch uses up no ids. The
		// caller's objects receive the ids and are returned.
		jobBatch.setId(JOB_BATCH_SEQUENCE_ID_GENERATOR.getAndIncrement());
		for (Job job : jobBatch.getJobs()) {
			job.setId(JOB_SEQUENCE_ID_GENERATOR.getAndIncrement());
		}

		// Add the job batch to the cache before we start running the jobs.
		addJobBatch(jobBatch);
		// The timestamp must exist before the threads are queued, because the monitor removes a
		// completed batch that has no timestamp straight away.
		JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(jobBatch.getId(), new Date());

		try {
			// The threads get their own clone and share no objects with the cache or the returned
			// batch.
			JobBatch clonedJobBatch = cloneJobBatch(jobBatch);
			jobManager.addJobThreads(jobBatch.getId(), createJobThreads(clonedJobBatch));
			return jobBatch;
		} catch (Exception e) {
			// When a batch cannot be queued, for example because the pool is at its limit, it is
			// removed from all caches. Its ids are not reused.
			deleteJobBatch(jobBatch.getId());
			throw e;
		}
	}

	public void updateJobBatch(JobBatch jobBatch, EvoContext context) {

		if (!ImmediateJobManager.getInstance().isStarted()) {
			throw new InvalidParameterException("Immediate job manager is not running.");
		}

		if (jobBatch == null) {
			throw new InvalidParameterException("Job batch cannot be null.");
		}

		if (jobBatch.getId() <= 0) {
			throw new InvalidParameterException("Job batch id must be provided.");
		}

		// A batch that is unknown or already expired is ignored silently. Any other request needs
		// a non-blank action, STOP or TERMINATE, in any case.
		if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(jobBatch.getId())) {
			updateJobBatchLastPolledTimestamp(jobBatch.getId());
			if (jobBatch.getAction() == null || jobBatch.getAction().trim().isEmpty()) {
				throw new InvalidParameterException("Job batches and jobs cannot be updated directly.");
			} else {
				if (jobBatch.getAction().equalsIgnoreCase("STOP")) {
					ImmediateJobManager.getInstance().gracefulStopJobBatch(jobBatch.getId());
				} else if (jobBatch.getAction().equalsIgnoreCase("TERMINATE")) {
					ImmediateJobManager.getInstance().forceQuitJobBatch(jobBatch.getId());
				} else {
					throw new InvalidParameterException(String.format("Invalid action '%s'.  Possible actions are: %s, %s", jobBatch.getAction(), "STOP", "TERMINATE"));
				}
			}
		}
	}

	/**
	 * Hides the passwords of all the jobs in the job batch.
	 * 
	 * @param jobBatch
	 */
	public void hidePasswords(JobBatch jobBatch) {
		if (jobBatch != null) {
			ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
			if (type == null) {
				throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
			}
			ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
			// This changes the given batch's jobs in place and does nothing for null.
			jobDetailsService.hidePasswords(jobBatch.getJobs());
		}
	}

	private List<JobThread> createJobThreads(JobBatch jobBatch) {
		List<JobThread> jobBatchThreadPool = new ArrayList<>();

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}

		for (Job job : jobBatch.getJobs()) {
			switch (type) {
				case IP_SCAN:
					// Each job is cast to IpScanJob, so an IP_SCAN batch must hold IpScanJob
					// instances, such as the clones its details service produces.
					jobBatchThreadPool.add(new IpScanJobThread((IpScanJob) job));
					break;
				default:
					throw new InvalidParameterException("Invalid Immediate Job Batch Type: " + type.name());
			}
		}
		return jobBatchThreadPool;
	}

	private ImmediateJobDetailsService getJobDetailsService(ImmediateJobBatchType type) {
		switch (type) {
			case IP_SCAN:
				return ipScanJobDetailsService;
			default:
				throw new InvalidParameterException("Invalid Immediate Job Batch Type: " + type);
		}
	}

	private void updateJobBatchLastPolledTimestamp(long batchId) {
		if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(batchId)) {
			JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(batchId, new Date());
		}
	}

	private void addJobBatch(JobBatch jobBatch) {

		if (jobBatch == null) {
			return;
		}

		JOB_BATCH_CACHE.put(jobBatch.getId(), cloneJobBatch(jobBatch));

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);

		for (Job job : jobBatch.getJobs()) {
			JOB_CACHE.put(job.getId(), cloneJob(job, jobDetailsService));
		}
	}

	private Job getJob(long jobId, ImmediateJobDetailsService jobDetailsService) {
		Job job = JOB_CACHE.get(jobId);
		return cloneJob(job, jobDetailsService);
	}

	private JobBatch cloneJobBatch(JobBatch orig) {

		JobBatch clone = null;
		if (orig != null) {
			clone = new JobBatch();
			clone.setId(orig.getId());
			clone.setUuid(orig.getUuid());
			clone.setCreatedDateTime(orig.getCreatedDateTime());
			clone.setUpdatedDateTime(orig.getUpdatedDateTime());
			clone.setCreatedBy(orig.getCreatedBy());
			clone.setLastUpdatedBy(orig.getLastUpdatedBy());
			clone.setBatchType(orig.getBatchType());
			clone.setStatus(orig.getStatus());
			clone.setAction(orig.getAction());
			clone.setAcknowledged(orig.isAcknowledged());

			if (orig.getJobs() != null) {
				ImmediateJobBatchType type = ImmediateJobBatchType.lookup(orig.getBatchType());
				if (type == null) {
					throw new InvalidParameterException("Invalid job batch type: " + orig.getBatchType());
				}
				ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);

				List<Job> clonedJobs = new ArrayList<Job>();
				clone.setJobs(clonedJobs);
				for (Job job : orig.getJobs()) {
					clonedJobs.add(cloneJob(job, jobDetailsService));
				}
			}
		}

		return clone;
	}

	private Job cloneJob(Job orig, ImmediateJobDetailsService jobDetailsService) {

		Job clone = null;
		if (orig != null) {
			// A null job clones to null without needing a service.
			if (jobDetailsService == null) {
				throw new RuntimeException("Job details service was not set.");
			}
			clone = jobDetailsService.cloneJob(orig);
		}

		return clone;
	}

	public enum ImmediateJobBatchType {

		IP_SCAN;

		public static ImmediateJobBatchType lookup(String name) {

			ImmediateJobBatchType type = null;
			if (name != null) {
				try {
					// The match ignores case. Null or unknown names give null instead of an
					// exception, and callers turn that null into InvalidParameterException.
					type = ImmediateJobBatchType.valueOf(name.toUpperCase());
				} catch (Exception e1) {
				}
			}

			return type;
		}
	}
}
