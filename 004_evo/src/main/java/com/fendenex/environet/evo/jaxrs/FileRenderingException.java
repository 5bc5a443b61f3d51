/*
 * Unchecked WebApplicationException that sets no status in any constructor, so
 * WebApplicationException's default status of 500 applies.
 */
package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.WebApplicationException;

public class FileRenderingException extends WebApplicationException
{
  private static final long serialVersionUID = 1L;

  public FileRenderingException()
  {
    super();
  }

  public FileRenderingException(String message)
  {
    super(message);
  }

  public FileRenderingException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
