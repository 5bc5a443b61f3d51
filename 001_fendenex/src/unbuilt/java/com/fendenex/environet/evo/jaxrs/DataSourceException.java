package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A WebApplicationException for DataSource Exceptions. When thrown from within a jax-rs method, it automatically results in the
 * appropriate HTTP error being sent to the caller. Be sure to not catch this expcetion or the error will not be sent.
 * 
 *
 */
public class DataSourceException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public DataSourceException() {
        // Every constructor fixes the status at 500 (Internal Server Error), so callers cannot
        // choose a different code.
        super(Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Constructor that takes a message
     * 
     * @param message
     */
    public DataSourceException(String message) {
        super(message, Response.Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Constructor that takes a message and a nested exception
     * 
     * @param message
     * @param cause
     */
    public DataSourceException(String message, Throwable cause) {
        super(message, cause, Response.Status.INTERNAL_SERVER_ERROR);
    }

}
