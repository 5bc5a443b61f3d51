/*
 * A separate unchecked type, not a HardwareException, so callers can handle a refused login on its
 * own.
 */
package com.fendenex.environet.evo.hardware.svc;

/**
 * A unit refused the login (user name or password).
 */
public class HardwareLoginException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HardwareLoginException(String message) {
        super(message);
    }
}
