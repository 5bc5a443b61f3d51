package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService.ImmediateJobBatchType;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * There is one implementation per batch type, a Spring bean that ImmediateJobBatchService finds by
 * that type. cloneJob must return the job subtype that type expects, because createJobThread casts
 * the clones.
 */
public abstract class ImmediateJobDetailsService {

	/**
	 * @return The immediate job batch type this service serves.
	 */
	protected abstract ImmediateJobBatchType getJobBatchType();

	/**
	 * Creates the thread that runs a job of this service's type; it is not persistent.
	 */
	protected abstract JobThread createJobThread(JobDto job, ApplicationContext applicationContext);

	/**
	 * Validates the job details. Throws an exception if they are invalid.
	 *
	 * @param jobBatch
	 *            The Job Batch that will be validated.
	 */
	protected abstract void validateJobDetails(JobBatchDto jobBatch);

	protected abstract JobDto cloneJob(JobDto orig);

	protected abstract void hidePasswords(List<? extends JobDto> jobs);
}
