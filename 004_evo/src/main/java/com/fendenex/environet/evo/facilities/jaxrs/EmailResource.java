package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.facilities.svc.EmailService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.stereotype.Controller;

/**
 * Controller class that handles REST requests that modify and retrieve EnviroNet emailing configuration, and other
 * email functions.
 * <p>
 * Email configuration and control URIs follow the form
 * {@code http://<host>:<port>/<context-path>/{v: v\d+}/email}
 * <p>
 * Supported HTTP methods:
 * <ul>
 *     <li>{@code GET} Retrieve emailing configuration</li>
 *     <li>{@code PUT} Update emailing configuration</li>
 * </ul>
 */
@Controller
@Path("/{v: v\\d+}/email")
public class EmailResource {

    private final EmailService emailService;

    /** Instantiate a new EmailResource.
     *
     * @param emailService service for email.
     */
    public EmailResource(EmailService emailService) {
        this.emailService = emailService;
    }

    /** Retrieve email configuration.
     *
     * @param uriInfo (ignored) contextual information about the URI request that resulted in this method being
     *                executed.  This parameter is automatically injected.
     * @return the email configuration.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public EmailDto getEmail(@Context UriInfo uriInfo) {

        EmailDto emailDto = emailService.getEmail();

        // Passwords are hidden on every returned configuration; updateEmail does the same before
        // returning.
        EmailService.hideEmailPasswords(emailDto);

        return emailDto;
    }

    /** Update email configuration.
     *
     * @param updateDto the updated configuration.
     * @return the updated configuration.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EmailDto updateEmail(EmailDto updateDto) {

        // There is no @Valid on this parameter, so a missing body is the only input rejected at
        // this layer.
        if (updateDto == null) {
            throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
        }

        EmailDto emailDto = emailService.updateEmail(updateDto);

        // The service's returned configuration is masked too, so a password sent in an update is
        // not echoed back.
        EmailService.hideEmailPasswords(emailDto);

        return emailDto;
    }

    /** Clear the email queue.
     *
     * @return a 204 response.
     */
    @PUT
    @Path("/clear-queue")
    public Response clearQueue() {

        // Success is a bare 204; the queue contents are not returned.
        emailService.clearQueue();

        return Response.status(204).build();
    }

    /** Reset the number of emails sent.
     *
     * @return a 204 response.
     */
    @PUT
    @Path("/reset-number-sent")
    public Response resetNumberSent() {

        // Same pattern as clearQueue: the counter reset returns 204 with no body.
        emailService.resetNumberSent();

        return Response.status(204).build();
    }

}
