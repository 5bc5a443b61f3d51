/*
 * Turns bean-validation failures into a 409 plain-text response. The body is the localized
 * conflict label followed by every violation message, one per line. Example: two violations "a"
 * and "b" give the label, ": ", then "a", a newline and "b".
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException>
{
  @Override
  public Response toResponse(ConstraintViolationException e)
  {
    EvoLogger.warning(e.getMessage(), e);

    // Messages follow the violation set's iteration order, which the set does not fix.
    String completeMessage = e.getConstraintViolations().stream()
      .map(ConstraintViolation::getMessage)
      .collect(Collectors.joining("\n"));

    return Response.status(Response.Status.CONFLICT)
        .entity(LocaleService.formatMessage(MessageKeys.HTTP_STATUS_409_CONFLICT) + ": " + completeMessage)
        .type("text/plain")
        .build();
  }

}
