package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Keeps immediate job batches and their jobs in static maps, so every instance of this service
 * shares one store. Only clones go in and only clones come out, so callers never hold the cached
 * objects.
 */
@Service
public class ImmediateJobBatchService {

	/**
	 * Ids are the decimal strings of these counters. They start at 1 and only grow for the life of
	 * the JVM.
	 */
	private static final AtomicLong JOB_BATCH_SEQUENCE_ID_GENERATOR = new AtomicLong(1l);
	private static final AtomicLong JOB_SEQUENCE_ID_GENERATOR = new AtomicLong(1l);
	/**
	 * Each cached batch holds its own job clones. The current per-job state lives in JOB_CACHE,
	 * which replaceJob updates and from which getJobBatch rebuilds the job list.
	 */
	private static final Map<String, JobBatchDto> JOB_BATCH_CACHE = new ConcurrentHashMap<>();
	private static final Map<String, JobDto> JOB_CACHE = new ConcurrentHashMap<>();
	/**
	 * A batch counts as live while it has an entry here. The keep-alive and updateJobBatch do
	 * nothing for a batch without one.
	 */
	private static final Map<String, Date> JOB_BATCH_LAST_POLLED_TIMESTAMPS = new ConcurrentHashMap<>();

	/**
	 * The job details service of each immediate job batch type, one Spring bean per type.
	 */
	private final Map<ImmediateJobBatchType, ImmediateJobDetailsService> jobDetailsServices = new EnumMap<>(ImmediateJobBatchType.class);
	private final ApplicationContext applicationContext;

	public ImmediateJobBatchService(List<ImmediateJobDetailsService> jobDetailsServices, ApplicationContext applicationContext) {
		for (ImmediateJobDetailsService jobDetailsService : jobDetailsServices) {
			this.jobDetailsServices.put(jobDetailsService.getJobBatchType(), jobDetailsService);
		}
		this.applicationContext = applicationContext;
	}

	/**
	 * Updates the last polled timestamp of the job batch so that it is not
	 * treated as abandoned, then returns the job batch.
	 * 
	 * @param batchId
	 *            The identifier for the job batch.
	 * @return Will return the job batch details.
	 */
	public JobBatchDto getJobBatchKeepAlive(String batchId) {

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
	public JobBatchDto getJobBatch(String batchId) {

		// Returns null when the batch is not cached.
		JobBatchDto jobBatch = JOB_BATCH_CACHE.get(batchId);
		if (jobBatch != null) {
			ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
			if (type == null) {
				throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
			}
			ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
			List<JobDto> jobDetails = new ArrayList<JobDto>();
			// The cached batch's own job list is replaced with the current JOB_CACHE copies,
			// picking up changes made by replaceJob. Any job id with no JOB_CACHE entry throws.
			for (JobDto job : jobBatch.getJobs()) {
				JobDto j = getJob(job.getId(), jobDetailsService);
				if (j == null) {
					throw new RuntimeException(String.format("Job (%s) is not in the cache.", job.getId()));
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
	public JobDto getJob(String jobId) {

		JobBatchDto jobBatch = null;
		// This is a linear scan over every job of every batch, needed only to find the batch type;
		// the first match wins.
		for (JobBatchDto jb : JOB_BATCH_CACHE.values()) {
			for (JobDto job : jb.getJobs()) {
				if (job.getId().equals(jobId)) {
					jobBatch = jb;
					break;
				}
			}
			if (jobBatch != null) {
				break;
			}
		}

		if (jobBatch == null) {
			throw new RuntimeException(String.format("Job batch (%s) is not in the cache.", jobId));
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
	public void replaceJobBatch(JobBatchDto jobBatch) {

		if (jobBatch == null) {
			return;
		}

		// Only existing batches can be replaced. A clone is stored so later changes by the caller
		// do not reach the cache.
		if (!JOB_BATCH_CACHE.containsKey(jobBatch.getId())) {
			throw new RuntimeException(String.format("Job batch (%s) is not in the cache.", jobBatch.getId()));
		}
		JOB_BATCH_CACHE.put(jobBatch.getId(), cloneJobBatch(jobBatch));
	}

	/**
	 * Note that this method does not validate the job information.
	 * 
	 * @param job
	 *            A previously created job that will be inserted into the cache.
	 */
	public void replaceJob(JobDto job) {

		if (job == null) {
			return;
		}

		if (!JOB_CACHE.containsKey(job.getId())) {
			throw new RuntimeException(String.format("Job (%s) is not in the cache.", job.getId()));
		}

		// The owning batch is looked up only for its type, which picks the service that clones the
		// job.
		JobBatchDto jobBatch = null;
		for (JobBatchDto jb : JOB_BATCH_CACHE.values()) {
			for (JobDto j : jb.getJobs()) {
				if (j.getId().equals(job.getId())) {
					jobBatch = jb;
					break;
				}
			}
			if (jobBatch != null) {
				break;
			}
		}

		if (jobBatch == null) {
			throw new RuntimeException(String.format("Could not find the job batch for job id (%s).", job.getId()));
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
	public void deleteJobBatch(String batchId) {

		EvoLogger.info(String.format("Removing job batch (%s) from caches.", batchId));
		// The timestamp goes first, so keep-alive and updateJobBatch stop treating the batch as
		// live. The batch entry is removed last, after its jobs.
		JOB_BATCH_LAST_POLLED_TIMESTAMPS.remove(batchId);
		JobBatchDto jobBatch = JOB_BATCH_CACHE.get(batchId);
		if (jobBatch != null) {
			List<JobDto> jobs = jobBatch.getJobs();
			if (jobs != null) {
				for (JobDto j : jobs) {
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
	public Date getJobBatchLastPolledTimestamp(String batchId) {
		return JOB_BATCH_LAST_POLLED_TIMESTAMPS.get(batchId);
	}

	public JobBatchDto createJobBatch(JobBatchDto jobBatch) {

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

		for (JobDto job : jobBatch.getJobs()) {
			if (job == null) {
				throw new InvalidParameterException("Empty job found.");
			}
		}

		// Validate job details; a type whose jobs must be unique checks that here.
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
		jobDetailsService.validateJobDetails(jobBatch);

		// Ids are drawn only after every check has passed, so a rejected batch uses up no ids. The
		// caller's objects receive the ids and are returned.
		jobBatch.setId(String.valueOf(JOB_BATCH_SEQUENCE_ID_GENERATOR.getAndIncrement()));
		for (JobDto job : jobBatch.getJobs()) {
			job.setId(String.valueOf(JOB_SEQUENCE_ID_GENERATOR.getAndIncrement()));
		}

		// Add the job batch to the cache before we start running the jobs.
		addJobBatch(jobBatch);
		// The timestamp must exist before the threads are queued, because the monitor removes a
		// completed batch that has no timestamp straight away.
		JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(jobBatch.getId(), new Date());

		try {
			// The threads get their own clone and share no objects with the cache or the returned
			// batch.
			JobBatchDto clonedJobBatch = cloneJobBatch(jobBatch);
			ImmediateJobManager.getInstance().addJobThreads(jobBatch.getId(), createJobThreads(clonedJobBatch));
			return jobBatch;
		} catch (Exception e) {
			// When a batch cannot be queued, for example because the pool is at its limit, it is
			// removed from all caches. Its ids are not reused.
			deleteJobBatch(jobBatch.getId());
			throw e;
		}
	}

	public void updateJobBatch(JobBatchDto jobBatch) {

		if (!ImmediateJobManager.getInstance().isStarted()) {
			throw new InvalidParameterException("Immediate job manager is not running.");
		}

		if (jobBatch == null) {
			throw new InvalidParameterException("Job batch cannot be null.");
		}

		if (StringUtils.isNullOrBlank(jobBatch.getId())) {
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
	public void hidePasswords(JobBatchDto jobBatch) {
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

	private List<JobThread> createJobThreads(JobBatchDto jobBatch) {
		List<JobThread> jobBatchThreadPool = new ArrayList<>();

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}

		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);
		for (JobDto job : jobBatch.getJobs()) {
			// Each job is cast to the type's job class, so a batch must hold instances of it, such
			// as the clones its details service produces.
			jobBatchThreadPool.add(jobDetailsService.createJobThread(job, applicationContext));
		}
		return jobBatchThreadPool;
	}

	private ImmediateJobDetailsService getJobDetailsService(ImmediateJobBatchType type) {
		// A type without a details service bean cannot be run.
		ImmediateJobDetailsService jobDetailsService = jobDetailsServices.get(type);
		if (jobDetailsService == null) {
			throw new InvalidParameterException("Invalid Immediate Job Batch Type: " + type);
		}
		return jobDetailsService;
	}

	private void updateJobBatchLastPolledTimestamp(String batchId) {
		if (JOB_BATCH_LAST_POLLED_TIMESTAMPS.containsKey(batchId)) {
			JOB_BATCH_LAST_POLLED_TIMESTAMPS.put(batchId, new Date());
		}
	}

	private void addJobBatch(JobBatchDto jobBatch) {

		if (jobBatch == null) {
			return;
		}

		JOB_BATCH_CACHE.put(jobBatch.getId(), cloneJobBatch(jobBatch));

		ImmediateJobBatchType type = ImmediateJobBatchType.lookup(jobBatch.getBatchType());
		if (type == null) {
			throw new InvalidParameterException("Invalid job batch type: " + jobBatch.getBatchType());
		}
		ImmediateJobDetailsService jobDetailsService = getJobDetailsService(type);

		for (JobDto job : jobBatch.getJobs()) {
			JOB_CACHE.put(job.getId(), cloneJob(job, jobDetailsService));
		}
	}

	private JobDto getJob(String jobId, ImmediateJobDetailsService jobDetailsService) {
		JobDto job = JOB_CACHE.get(jobId);
		return cloneJob(job, jobDetailsService);
	}

	private JobBatchDto cloneJobBatch(JobBatchDto orig) {

		JobBatchDto clone = null;
		if (orig != null) {
			clone = new JobBatchDto();
			clone.setId(orig.getId());
			clone.setBatchName(orig.getBatchName());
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

				List<JobDto> clonedJobs = new ArrayList<JobDto>();
				clone.setJobs(clonedJobs);
				for (JobDto job : orig.getJobs()) {
					clonedJobs.add(cloneJob(job, jobDetailsService));
				}
			}
		}

		return clone;
	}

	private JobDto cloneJob(JobDto orig, ImmediateJobDetailsService jobDetailsService) {

		JobDto clone = null;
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

		/**
		 * Its job details service comes with the hardware stack.
		 */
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
