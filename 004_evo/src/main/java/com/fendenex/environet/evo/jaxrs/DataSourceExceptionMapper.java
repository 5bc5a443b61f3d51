/*
 * Logs a DataSourceException as severe and returns a 500 plain-text response. The body is a fixed
 * English prefix followed by the exception's message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DataSourceExceptionMapper implements ExceptionMapper<DataSourceException>
{
  @Override
  public Response toResponse(DataSourceException e)
  {
    EvoLogger.severe(e.getMessage(), e);
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()).
        entity("HTTP Status 500 (Internal Server Error): " + e.getMessage()).
        type("text/plain").
        build();
  }

}
