/*
 * Unchecked exception built from a message key. It holds the English text as its message and the
 * locale-formatted text for getLocalizedMessage. It carries no HTTP status itself, so
 * NotAuthorizedExceptionMapper decides the response.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

public class NotAuthorizedException extends RuntimeException
{
  private static final long serialVersionUID = 1L;
  private String localizedMessage;

  public NotAuthorizedException(MessageKeys messageKey, Object... args)
  {
    super(LocaleService.formatEnglishMessage(messageKey, args));
    localizedMessage = LocaleService.formatMessage(messageKey, args);
  }

  @Override
  public String getLocalizedMessage()
  {
    return (localizedMessage != null) ? localizedMessage : getMessage();
  }

}
