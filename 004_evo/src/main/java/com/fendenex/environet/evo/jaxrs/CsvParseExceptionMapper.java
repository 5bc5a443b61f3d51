/*
 * Maps CsvParseException to a 409 plain-text response. The English message is logged as a warning,
 * and the client gets the localized conflict label and the exception's localized message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class CsvParseExceptionMapper implements ExceptionMapper<CsvParseException>
{
  @Override
  public Response toResponse(CsvParseException e)
  {
    EvoLogger.warning(e.getMessage(), e);

    return Response.
      status(Response.Status.CONFLICT.getStatusCode()).
      entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + e.getLocalizedMessage()).
      type("text/plain").
      build();
  }

}
