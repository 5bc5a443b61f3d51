/*
 * Signals a CSV parsing failure as a 409 WebApplicationException. It keeps two texts: the English
 * message for getMessage and logs, and a locale-formatted one returned by getLocalizedMessage. The
 * no-argument constructor leaves the localized text null, so getLocalizedMessage falls back to
 * getMessage.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class CsvParseException extends WebApplicationException
{
  private static final long serialVersionUID = 1L;
  private String localizedMessage;

  public CsvParseException()
  {
    super(Response.Status.CONFLICT);
  }

  public CsvParseException(MessageKeys messageKey, Object... args)
  {
    super(LocaleService.formatEnglishMessage(messageKey, args), Response.Status.CONFLICT);
    localizedMessage = LocaleService.formatMessage(messageKey, args);
  }

  public CsvParseException(MessageKeys messageKey, Throwable cause, Object... args)
  {
    super(LocaleService.formatEnglishMessage(messageKey, args), cause, Response.Status.CONFLICT);
    localizedMessage = LocaleService.formatMessage(messageKey, args);
  }

  @Override
  public String getLocalizedMessage()
  {
    return (localizedMessage != null) ? localizedMessage : getMessage();
  }

}
