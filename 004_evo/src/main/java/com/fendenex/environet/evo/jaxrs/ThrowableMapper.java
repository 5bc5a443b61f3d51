/*
 * Catch-all mapper for any Throwable not handled by a more specific mapper, logging each one
 * before answering. WebApplicationExceptions keep the response they already carry, such as a 403
 * or 404. Everything else becomes a 500 plain-text response containing the message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Ensures that any thrown unhandled throwables are logged.
 */
@Provider
public class ThrowableMapper implements ExceptionMapper<Throwable> {

    @Override
    public Response toResponse(Throwable e) {
        EvoLogger.warning(e.getMessage(), e);

        // Without this branch, deliberate client errors raised as WebApplicationException would
        // all be reported as 500.
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }

        return Response.status(500)
                .entity("HTTP Status 500 (Internal Server Error): " + e.getMessage()).type("text/plain").build();
    }
}
