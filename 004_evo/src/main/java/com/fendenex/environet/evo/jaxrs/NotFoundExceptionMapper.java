/*
 * Handles the standard JAX-RS NotFoundException, such as a request matching no resource, with a
 * 404 plain-text response: a fixed English prefix plus the exception message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<NotFoundException>
{
  @Override
  public Response toResponse(NotFoundException e)
  {
    EvoLogger.warning(e.getMessage(), e);
    return Response.status(Response.Status.NOT_FOUND.getStatusCode()).
        entity("HTTP Status 404 (Not Found): " + e.getMessage()).
        type("text/plain").
        build();
  }

}
