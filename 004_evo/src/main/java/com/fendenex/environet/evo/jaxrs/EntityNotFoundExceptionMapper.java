/*
 * Maps the package's EntityNotFoundException to a 404 plain-text response with a fixed English
 * prefix and the exception message, and logs it as a warning.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class EntityNotFoundExceptionMapper implements ExceptionMapper<EntityNotFoundException>
{
  @Override
  public Response toResponse(EntityNotFoundException e)
  {
    EvoLogger.warning(e.getMessage(), e);
    return Response.status(Response.Status.NOT_FOUND.getStatusCode()).
        entity("HTTP Status 404 (Not Found): " + e.getMessage()).
        type("text/plain").
        build();
  }

}
