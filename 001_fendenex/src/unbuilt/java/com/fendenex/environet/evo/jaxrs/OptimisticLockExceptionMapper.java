package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.persistence.OptimisticLockException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * An ExceptionMapper that deals with OptimisticLockExceptions by returning a status code 409 (Conflict) response.
 *
 */
@Provider
public class OptimisticLockExceptionMapper implements ExceptionMapper<OptimisticLockException> {

    /**
     * The body is fixed text; the exception's own message goes only to the log.
     */
    @Override
    public Response toResponse(OptimisticLockException exception) {
        // log the exception message
        EvoLogger.warning(exception.getMessage(), exception);

        // build an status code 409 conflict response
        ResponseBuilder builder = Response.status(Status.CONFLICT).entity("HTTP Status " + Status.CONFLICT.getStatusCode() + " (" + Status.CONFLICT.getReasonPhrase() + "): Stale Optimistic Lock Version. Row was updated or deleted by another transaction. Retrieve fresh object and try again.").type(MediaType.TEXT_PLAIN);

        return builder.build();
    }

}
