package com.fendenex.environet.evo.jobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class is meant to simulate a single grouping of sequential processing jobs on a single
 * thread or work queue. It contains a collection of JobThread's that are executed
 * sequentially.
 */
public class SequentialProcessingGroupJobThread implements Runnable {

    private List<JobThread> sequentialProcessingGroupJobThreads;

    /**
     * One future per job thread, in submission order; read by the poll loop and by gracefulStop.
     */
    private List<Future<?>> sequentialProcessingGroupJobThreadFutures = new ArrayList<>();

    private ExecutorService sequentialProcessingGroupJobThreadPool;

    /**
     * How long shutdown waits for the interrupted job thread, the timeout of the job batch.
     */
    private final int shutdownTimeoutSeconds;

    SequentialProcessingGroupJobThread(List<JobThread> sequentialProcessingGroupJobThreads, int shutdownTimeoutSeconds) {

        this.sequentialProcessingGroupJobThreads = sequentialProcessingGroupJobThreads;
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
    }

    @Override
    public void run() {

        EvoLogger.info(String.format("Sequential processing group job thread started."));
        // Creates the pool that the submissions below need; before run, gracefulStop finds no pool
        // and does nothing.
        startup();

        boolean isInterrupted = false;

        // The single-thread executor runs the job threads one at a time in list order.
        for (JobThread jobThread : sequentialProcessingGroupJobThreads) {
            sequentialProcessingGroupJobThreadFutures
                    .add(sequentialProcessingGroupJobThreadPool.submit(jobThread));
        }

        // poll every 3 seconds until all job threads are done
        while (true) {
            try {
                // Completion is seen up to 3 seconds late; an empty list still ends only after the
                // first 3-second sleep.
                Thread.sleep(3000L);
            } catch (InterruptedException ie) {
                // Catching clears this thread's interrupt flag; shutdown below interrupts the
                // running job thread instead.
                isInterrupted = true;

                EvoLogger.warning("Sequential processing group job thread processing interrupted.");
                break;
            }

            boolean allDone = true;

            // Futures cancelled by gracefulStop count as done, so the loop ends on the next poll.
            for (Future<?> threadFuture : sequentialProcessingGroupJobThreadFutures) {
                if (!threadFuture.isDone()) {
                    allDone = false;
                    break;
                }
            }

            if (allDone) {
                break;
            }
        }

        if (isInterrupted) {
            shutdown();
        } else {
            // Every task is done here, so a plain shutdown just lets the pool thread exit.
            sequentialProcessingGroupJobThreadPool.shutdown();
        }
        EvoLogger.info(String.format("Sequential processing group job thread finished."));
    }

    /**
     * Stop accepting new work and cancel unfinished threads without interrupting running ones.
     */
    synchronized void gracefulStop() {
        EvoLogger.info("Start graceful stop sequential processing group thread.");
        if (sequentialProcessingGroupJobThreadPool != null) {
            sequentialProcessingGroupJobThreadPool.shutdown();

            // cancel any unfinished job threads
            for (Future<?> jobThreadFuture : sequentialProcessingGroupJobThreadFutures) {
                if (!jobThreadFuture.isDone()) {
                    // false lets a running job finish; queued ones never start.
                    jobThreadFuture.cancel(false);
                }
            }
        }
        EvoLogger.info("End graceful stop sequential processing group thread.");
    }

    /**
     * Startup work queue parts
     */
    private synchronized void startup() {

        // create work queues
        sequentialProcessingGroupJobThreadPool = Executors.newSingleThreadExecutor();

        EvoLogger.info("Created single thread executor for sequential processing group job processing.");
    }

    /**
     * Shutdown this work queue, interrupting any running threads
     */
    private synchronized void shutdown() {

        EvoLogger.info("Starting shutdown of sequential processing group thread.");

        // wait for all to be cancelled or done
        if (sequentialProcessingGroupJobThreadPool != null) {
            // force all running tasks to be cancelled
            sequentialProcessingGroupJobThreadPool.shutdownNow();

            try {
                // wait for a set amount of time for all tasks to be interrupted and finish
                if (!sequentialProcessingGroupJobThreadPool.awaitTermination(
                        shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                    EvoLogger.warning(
                            "Sequential processing group job thread did not terminate.");
                }
            } catch (InterruptedException ie) {
                EvoLogger.warning(
                        "Sequential processing group job thread was interrupted while shutting down. Trying again.",
                        ie);
                // retry again
                sequentialProcessingGroupJobThreadPool.shutdownNow();

                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        }

        EvoLogger.info("End shutdown of sequential processing group thread.");
    }
}
