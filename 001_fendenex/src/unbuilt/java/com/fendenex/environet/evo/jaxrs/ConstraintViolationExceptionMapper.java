/*
 * Logs a bean validation ConstraintViolationException escaping a JAX-RS resource method as a
 * warning and answers with a plain-text 409 Conflict response; @Provider lets the package scan
 * register it.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {
    @Override
    public Response toResponse(ConstraintViolationException exception) {
        // log the exception message
        EvoLogger.warning(exception.getMessage(), exception);

        // build an status code 409 conflict response, with a message derived from the Exception
        ResponseBuilder builder = Response.status(Status.CONFLICT).entity("HTTP Status " + Status.CONFLICT.getStatusCode() + " (" + Status.CONFLICT.getReasonPhrase() + "): " + exception.getMessage()).type(MediaType.TEXT_PLAIN);

        // The body is "HTTP Status 409 (Conflict): " followed by the exception message.
        return builder.build();
    }
}
