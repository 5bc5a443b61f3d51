package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.email.BEmailService;
import javax.baja.sys.Sys;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

/**
 * The station's e-mail service: its settings, its queue and the count of e-mails sent. The password
 * goes in, never out.
 */
@Path("/email")
public class EmailResource extends BaseResource
{
    @GET
    public EmailDto getEmail()
    {
        return convertToDto(getEmailService());
    }

    /**
     * Settings left null stay as they are; the count and the queue are not settings.
     */
    @PUT
    public EmailDto updateEmail(EmailDto emailDto)
    {
        BEmailService emailService = getEmailService();
        if (emailDto != null)
        {
            if (emailDto.getHostname() != null)
            {
                emailService.setHostname(emailDto.getHostname().trim());
            }
            if (emailDto.getPort() != null)
            {
                emailService.setPort(emailDto.getPort());
            }
            if (emailDto.getFromAddress() != null)
            {
                emailService.setFromAddress(emailDto.getFromAddress().trim());
            }
            if (emailDto.getUserName() != null)
            {
                emailService.setUserName(emailDto.getUserName());
            }
            if (emailDto.getPassword() != null)
            {
                emailService.setPassword(emailDto.getPassword());
            }
            // Last, so that e-mail waiting for the service goes out with the new settings.
            if (emailDto.getEnabled() != null)
            {
                emailService.setEnabled(emailDto.getEnabled());
            }
        }
        return convertToDto(emailService);
    }

    @PUT
    @Path("/clear-queue")
    public void clearQueue()
    {
        getEmailService().clearQueue();
    }

    @PUT
    @Path("/reset-number-sent")
    public void resetNumberSent()
    {
        getEmailService().resetNumberSent();
    }

    private static BEmailService getEmailService()
    {
        return (BEmailService) Sys.getService(BEmailService.TYPE);
    }

    private static EmailDto convertToDto(BEmailService emailService)
    {
        EmailDto emailDto = new EmailDto();
        emailDto.setEnabled(emailService.getEnabled());
        emailDto.setHostname(emailService.getHostname());
        emailDto.setPort(emailService.getPort());
        emailDto.setFromAddress(emailService.getFromAddress());
        emailDto.setUserName(emailService.getUserName());
        emailDto.setNumberSent(emailService.getNumberSent());
        emailDto.setQueueSize(emailService.getQueueSize());
        return emailDto;
    }
}
