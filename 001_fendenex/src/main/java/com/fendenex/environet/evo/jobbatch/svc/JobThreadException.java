/*
 * Unchecked exception for a job failure whose message JobThread.run stores as the job's FAILED
 * message.
 */
package com.fendenex.environet.evo.jobbatch.svc;

public class JobThreadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JobThreadException(final String message) {
        super(message);
    }

    public JobThreadException(final String message, Throwable cause) {
        super(message, cause);
    }
}
