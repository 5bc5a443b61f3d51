/*
 * Handles email settings and the mail queue by passing each call straight to the email DAO, and
 * sends one message by building a send DTO and giving it to the station service. The service keeps
 * no state besides the two injected collaborators.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.facilities.data.NiagaraEmailDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;

import org.springframework.stereotype.Service;

/**
 * The email service
 */
@Service
public class EmailService {

    private final NiagaraEmailDao niagaraEmailDao;

    private final StationService stationService;

    public EmailDto getEmail() {
        return niagaraEmailDao.getEmail();
    }

    public EmailDto updateEmail(EmailDto update) {
        return niagaraEmailDao.updateEmail(update);
    }

    public void clearQueue() {
        niagaraEmailDao.clearQueue();
    }

    public void resetNumberSent() {
        niagaraEmailDao.resetNumberSent();
    }

    /**
     * Synchronized on the service instance, so concurrent sends through this bean run one at a
     * time; toAddresses must be non-null because replace is called on it.
     */
    public synchronized void sendMail(String toAddresses, String replyTo, String subject, String bodyText,
                                      String attachmentFilePath) {

        NiagaraSendEmailDto emailDto = new NiagaraSendEmailDto();
        // the mail service handles multiple recipients, but they need to be separated by semicolons instead of commas.
        emailDto.setToAddresses(toAddresses.replace(",", ";"));
        emailDto.setReplyTo(replyTo);
        emailDto.setSubject(subject);
        emailDto.setBodyText(bodyText);
        // Always a one-element array, so a null path still gives an array of length one holding
        // null.
        emailDto.setAttachmentFilePaths(new String[]{attachmentFilePath});

        stationService.sendEmail(emailDto);
    }

    /**
     * Static and changes the DTO in place; a null DTO is ignored.
     */
    public static void hideEmailPasswords(EmailDto emailDto) {
        if (emailDto != null) {
            emailDto.setPassword(null);
        }
    }

    public EmailService(NiagaraEmailDao niagaraEmailDao, StationService stationService) {
        this.niagaraEmailDao = niagaraEmailDao;
        this.stationService = stationService;
    }
}
