/*
 * Signals a failure to initialize a service that should reach the client as a server error. Every
 * constructor fixes the status at 500 Internal Server Error; the message and cause are optional,
 * and ServiceInitializationExceptionMapper turns it into a plain-text response.
 */
package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Use to signify an error occurred during a service initialization, which can be thrown back to the client
 */
public class ServiceInitializationException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public ServiceInitializationException() {
        super(Response.Status.INTERNAL_SERVER_ERROR);
    }

    public ServiceInitializationException(String message) {
        super(message, Response.Status.INTERNAL_SERVER_ERROR);
    }

    public ServiceInitializationException(String message, Throwable cause) {
        super(message, cause, Response.Status.INTERNAL_SERVER_ERROR);
    }
}
