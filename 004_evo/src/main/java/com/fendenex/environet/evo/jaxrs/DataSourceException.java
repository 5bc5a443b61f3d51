/*
 * Unchecked WebApplicationException that carries HTTP 500 from every constructor, optionally with
 * a message and a cause.
 */
package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class DataSourceException extends WebApplicationException
{
  private static final long serialVersionUID = 1L;

  public DataSourceException()
  {
    super(Response.Status.INTERNAL_SERVER_ERROR);
  }

  public DataSourceException(String message)
  {
    super(message, Response.Status.INTERNAL_SERVER_ERROR);
  }

  public DataSourceException(String message, Throwable cause)
  {
    super(message, cause, Response.Status.INTERNAL_SERVER_ERROR);
  }

}
