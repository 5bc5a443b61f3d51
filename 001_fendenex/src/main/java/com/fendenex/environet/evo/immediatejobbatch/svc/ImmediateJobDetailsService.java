package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.jobbatch.jaxrs.entity.Job;
import com.fendenex.environet.evo.jobbatch.jaxrs.entity.JobBatch;

import java.util.List;

/**
 * There is one implementation per batch type. cloneJob must return the job subtype that type
 * expects, because createJobThreads casts the clones.
 */
public abstract class ImmediateJobDetailsService {

	/**
	 * Validates the job details. Throws an exception if they are invalid.
	 *
	 * @param jobBatch
	 *            The Job Batch that will be validated.
	 */
	protected abstract void validateJobDetails(JobBatch jobBatch);

	protected abstract Job cloneJob(Job orig);

	protected abstract void hidePasswords(List<? extends Job> jobs);
}
