package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * A WebApplicationException for CSV Parsing Exceptions. When thrown from within a jax-rs method, it automatically results in the
 * appropriate HTTP error being sent to the caller. Be sure to not catch this expcetion or the error will not be sent.
 * 
 *
 */
public class CsvParseException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public CsvParseException() {
        // Every constructor fixes the status at 409 (Conflict), so callers cannot choose a
        // different code.
        super(Response.Status.CONFLICT);
    }

    /**
     * Constructor that takes a message
     * 
     * @param message
     */
    public CsvParseException(String message) {
        super(message, Response.Status.CONFLICT);
    }

    /**
     * Constructor that takes a message and a nested exception
     * 
     * @param message
     * @param cause
     */
    public CsvParseException(String message, Throwable cause) {
        super(message, cause, Response.Status.CONFLICT);
    }

}
