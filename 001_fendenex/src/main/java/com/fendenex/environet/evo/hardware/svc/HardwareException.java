/*
 * Unchecked, so hardware calls can throw it without every caller declaring it; the two-argument
 * form keeps the underlying cause.
 */
package com.fendenex.environet.evo.hardware.svc;

/**
 * A failure talking to a unit or handling its answers.
 */
public class HardwareException extends RuntimeException {

    /**
     * Fixed serial version, as for any Serializable exception.
     */
    private static final long serialVersionUID = 1L;

    public HardwareException(String message) {
        super(message);
    }

    public HardwareException(String message, Exception cause) {
        super(message, cause);
    }
}
