/*
 * Holds one process-wide ScheduledExecutorService behind a replaceable singleton. renewInstance
 * shuts the current instance down and swaps in a fresh, unstarted one; startup creates the pool
 * once per instance, and shutdown stops it. startup and renewInstance are package-private, so only
 * this package can start or replace the scheduler. Static methods lock the class while instance
 * methods lock the instance.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.EvoLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the application's scheduled work on a pool of threads. One instance at a time: it is
 * renewed when the services are started again (after a restore), and shutting it down when it is
 * not running does nothing.
 */
public class Scheduler {

    /**
     * Created eagerly and unstarted; only renewInstance replaces it.
     */
    private static Scheduler instance = new Scheduler();

    /**
     * Null while not running; a non-null value marks the instance as started.
     */
    private ScheduledExecutorService scheduledThreadPool;
    private int shutdownTimeoutSeconds;

    private Scheduler() {
    }

    public static synchronized Scheduler getInstance() {
        return instance;
    }

    /**
     * Shuts down the scheduler if running and renews the singleton instance.
     */
    static synchronized void renewInstance() {
        instance.shutdown();
        instance = new Scheduler();
    }

    synchronized void startup(int threadCount, int shutdownTimeoutSeconds) {
        // An instance starts at most once; starting again needs the fresh instance that
        // renewInstance provides.
        if (scheduledThreadPool != null) {
            throw new RuntimeException("Scheduler is already running.");
        }
        this.shutdownTimeoutSeconds = shutdownTimeoutSeconds;
        scheduledThreadPool = Executors.newScheduledThreadPool(threadCount);
        EvoLogger.info(String.format("Scheduler started. Thread count is %d.  Shutdown timeout is %d.",
                threadCount, shutdownTimeoutSeconds));
    }

    public synchronized void shutdown() {
        if (scheduledThreadPool != null) {
            EvoLogger.info("Begin shutdown of scheduler.");
            // shutdownNow interrupts running tasks and drops queued ones; awaitTermination then
            // waits at most the configured number of seconds.
            scheduledThreadPool.shutdownNow();
            try {
                if (!scheduledThreadPool.awaitTermination(shutdownTimeoutSeconds, TimeUnit.SECONDS)) {
                    EvoLogger.warning("Scheduler did not terminate.");
                }
            } catch (InterruptedException e) {
                EvoLogger.warning("Scheduler thread was interrupted while shutting down.", e);
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            // Cleared even when termination timed out, so a second shutdown does nothing.
            scheduledThreadPool = null;
            EvoLogger.info("Scheduler shut down.");
        }
    }
}
