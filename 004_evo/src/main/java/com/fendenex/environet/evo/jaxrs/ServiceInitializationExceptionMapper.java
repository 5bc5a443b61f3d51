/*
 * Converts a ServiceInitializationException into a 500 plain-text response after logging it with
 * its stack trace. JAX-RS picks the mapper whose type is closest to the thrown exception, so this
 * one takes precedence over ThrowableMapper.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Ensures thrown ServiceInitializationException are given a 500 response status.
 */
@Provider
public class ServiceInitializationExceptionMapper implements ExceptionMapper<ServiceInitializationException> {

    @Override
    public Response toResponse(ServiceInitializationException e) {
        EvoLogger.warning(e.getMessage(), e);

        // The body embeds the exception message; a null message appears as the text null.
        return Response.status(500)
                .entity("HTTP Status 500 (Internal Server Error): " + e.getMessage()).type("text/plain").build();
    }
}
