package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jobbatch.data.HibernateJobDao;
import com.fendenex.environet.evo.jobbatch.data.entity.JobEntity;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import java.util.Date;

import javax.persistence.EntityManager;

import org.springframework.context.ApplicationContext;

/**
 * Runs one job and records each status change on the job and in its backend: the database when
 * persistent, otherwise the immediate job cache.
 */
public abstract class JobThread implements Runnable {

    private JobDto job;
    private boolean isPersistent;
    private boolean isStarted = false;
    private boolean isCompleted = false;
    protected String successMessage = null;

    /**
     * The backends are looked up from the application context, since job threads are created with
     * new.
     */
    private final HibernateJobDao jobDao;
    private final ImmediateJobBatchService immediateJobBatchService;

    public JobThread(final JobDto job, final boolean isPersistent, final ApplicationContext applicationContext) {
        this.job = job;
        this.isPersistent = isPersistent;
        this.jobDao = applicationContext.getBean(HibernateJobDao.class);
        this.immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
    }

    @Override
    public void run() {
        try {
            // Marks the job started first, so gracefulStop no longer cancels it once doRun is
            // under way.
            setStatusAndMessage(JobStatus.IN_PROGRESS, "");
            doRun();
            // A blank or whitespace-only success message is recorded as an empty string.
            final String msg = successMessage != null && !successMessage.trim().isEmpty() ? successMessage
                    : "";
            setStatusAndMessage(JobStatus.SUCCESSFUL, msg);
        } catch (InterruptedException ie) {
            setStatusAndMessage(JobStatus.CANCELLED, "");
        } catch (JobThreadException jte) {
            EvoLogger.warning("Job thread failed for job: " + job, jte);
            setStatusAndMessage(JobStatus.FAILED, jte.getMessage());
        } catch (Exception e) {
            EvoLogger.warning("Job thread failed for job: " + job, e);
            setStatusAndMessage(JobStatus.FAILED, "Unexpected error occurred.");
        }
    }

    public JobDto getJob() {
        return job;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(final String successMessage) {
        this.successMessage = successMessage;
    }

    protected abstract void doRun() throws InterruptedException;

    /**
     * Subclasses call this between steps; isInterrupted leaves the flag set, and run turns the
     * exception into CANCELLED.
     */
    protected void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Mark the job as cancelled if it has neither started nor completed.
     */
    synchronized void gracefulStop() {
        // only jobs that have not been started yet are cancelled here
        if (!isStarted && !isCompleted) {
            EvoLogger.info(String.format("Starting graceful stop of job thread('%s')", job.getId()));
            setStatusAndMessage(JobStatus.CANCELLED, "");
            EvoLogger.info(String.format("End graceful stop of job thread('%s')", job.getId()));
        }
    }

    /**
     * Mark the job as cancelled if it has not completed yet.
     */
    synchronized void shutdown() {
        if (!isCompleted) {
            EvoLogger.info(String.format("Starting shutdown of job thread('%s')", job.getId()));
            setStatusAndMessage(JobStatus.CANCELLED, "");
            EvoLogger.info(String.format("End shutdown of job thread('%s')", job.getId()));
        }
    }

    /**
     * Set status and message of job, job thread, complete and started variables.
     *
     * @param status
     *            status of job to set
     * @param message
     *            message to set
     */
    protected synchronized void setStatusAndMessage(final JobStatus status, String message) {

        // set on current thread
        job.setStatus(status.name());
        // In the persistent branch the in-memory job keeps this message; the derived cancellation
        // text and the 255-character cut go only to the stored row.
        job.setMessage(message);
        job.setStatusTime(new Date());

        // update job on specific backend (either hibernate or cache)
        if (isPersistent) {

            EntityManager em = null;

            try {
                em = HibernateTransactionManager.startTransaction();

                // get current definition on server
                final JobEntity jobDto = jobDao.findById(job.getId(), em);

                // get original status
                final JobStatus originalStatus = jobDto.getStatus();

                jobDto.setStatus(status);
                // An empty cancellation message becomes "Cancelled." or names the stored status it
                // replaced, e.g. "Cancelled. Previous status was 'IN_PROGRESS'".
                if (status == JobStatus.CANCELLED && (message == null || message.isEmpty())) {
                    if (JobStatus.CANCELLED.name().equals(originalStatus.name())) {
                        message = "Cancelled.";
                    } else {
                        message = String.format("Cancelled. Previous status was '%s'",
                                originalStatus.name());
                    }
                }
                if (message != null && message.length() > 255) {
                    message = message.substring(0, 255);
                }
                jobDto.setMessage(message);
                // Same Date as the in-memory job, so both copies carry one timestamp.
                jobDto.setStatusTime(job.getStatusTime().getTime());

                // save changes to DB
                jobDao.update(jobDto, em);

                // commit changes to DB
                HibernateTransactionManager.commitTransaction(em);
            } catch (Throwable rex) {
                // Any failure rolls back and propagates, leaving isStarted and isCompleted
                // untouched.
                EvoLogger.warning(
                        String.format("Hibernate commit failed for job (%s).", job.getId()), rex);
                HibernateTransactionManager.rollbackTransaction(em);
                throw rex;
            }
        } else {

            // update job in the cache
            // A job missing from the cache fails the update before the flags below change.
            final JobDto cachedJob = immediateJobBatchService.getJob(job.getId());
            if (cachedJob == null) {
                String msg = String.format("Job (%s) is not in the cache.", job.getId());
                EvoLogger.warning(msg);
                throw new RuntimeException(msg);
            }

            final String originalStatus = cachedJob.getStatus();

            // Unlike the database branch, a missing or empty cached status leaves an empty message
            // as it is.
            if (status == JobStatus.CANCELLED && originalStatus != null && !originalStatus.isEmpty()
                    && (message == null || message.isEmpty())) {
                if (JobStatus.CANCELLED.name().equals(originalStatus)) {
                    message = "Cancelled.";
                } else {
                    message = String.format("Cancelled. Previous status was '%s'",
                            originalStatus);
                }
            }

            // Here the derived text is stored on the job itself before it replaces the cached
            // entry.
            job.setMessage(message);

            // replace the cached entry with the updated job
            immediateJobBatchService.replaceJob(job);
        }

        // if this was first status
        if (status == JobStatus.IN_PROGRESS) {
            isStarted = true;
            // if this was completed status
        } else if (status == JobStatus.CANCELLED || status == JobStatus.FAILED
                || status == JobStatus.SUCCESSFUL) {
            // Any final status ends the job for good; gracefulStop and shutdown then do nothing.
            isCompleted = true;
            isStarted = false;
        }
    }
}
