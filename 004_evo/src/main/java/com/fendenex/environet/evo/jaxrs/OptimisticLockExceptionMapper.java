/*
 * Turns a JPA OptimisticLockException, such as a version mismatch on a concurrent update, into a
 * 409 plain-text response. The body combines two localized messages, the conflict label and a
 * stale-lock text. The exception's own message is only logged.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.persistence.OptimisticLockException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class OptimisticLockExceptionMapper implements ExceptionMapper<OptimisticLockException>
{
  @Override
  public Response toResponse(OptimisticLockException e)
  {
    EvoLogger.warning(e.getMessage(), e);
    return Response.status(Response.Status.CONFLICT.getStatusCode()).
        entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + LocaleService.formatMessage(MessageKeys.GENERAL_STALE_OPTIMISTIC_LOCK)).
        type("text/plain").
        build();
  }

}
