package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * An ExceptionMapper that deals with InvalidParameterExceptions by returning a status code 409 (Conflict) response.
 *
 */
@Provider
public class CsvParseExceptionMapper implements ExceptionMapper<InvalidParameterException> {

    /**
     * The body is "HTTP Status 409 (Conflict): " followed by the exception message, sent as
     * text/plain; a null message shows as "null".
     */
    @Override
    public Response toResponse(InvalidParameterException exception) {
        // log the exception message
        EvoLogger.warning(exception.getMessage(), exception);

        // build an status code 409 conflict response, with a message derived from the Exception
        ResponseBuilder builder = Response.status(Status.CONFLICT).entity("HTTP Status " + Status.CONFLICT.getStatusCode() + " (" + Status.CONFLICT.getReasonPhrase() + "): " + exception.getMessage()).type(MediaType.TEXT_PLAIN);

        return builder.build();
    }

}
