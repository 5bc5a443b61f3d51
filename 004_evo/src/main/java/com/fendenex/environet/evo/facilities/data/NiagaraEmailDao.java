/*
 * Reads and changes the Niagara email configuration through the injected NiagaraClient, which is
 * the only state kept. Each method builds a request with NiagaraRequestBuilder against "/email" or
 * one of its sub-paths and sends it straight away. updateEmail marshals its EmailDto as the PUT
 * body. clearQueue and resetNumberSent send PUT requests with no body and pass null as the
 * response type, so nothing is read from their replies.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import org.springframework.stereotype.Repository;

@Repository
public class NiagaraEmailDao {

    private final NiagaraClient niagaraClient;

    public NiagaraEmailDao(NiagaraClient niagaraClient) {
        this.niagaraClient = niagaraClient;
    }

    /**
     * Retrieves the email configuration
     *
     * @return The email configuration
     */
    public EmailDto getEmail() {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get("/email")
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, EmailDto.class);
    }

    /**
     * Update the email configuration
     *
     * @return The updated email configuration
     */
    public EmailDto updateEmail(EmailDto update) {

        NiagaraRequestDto niagaraRequestDto;

        // Marshaling the body can throw JAXBException. It is rethrown as DataSourceException, so
        // callers see one unchecked failure type and no request is sent.
        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .put("/email")
                    .entity(update)
                    .build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling email configuration", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, EmailDto.class);
    }

    /**
     * Clear the messages in the email queue
     */
    public void clearQueue() {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .put("/email/clear-queue")
                .build();
        // The null response class means the reply content is ignored, and only a failure raised by
        // the client reaches the caller.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Reset the total number of messages sent
     */
    public void resetNumberSent() {

        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .put("/email/reset-number-sent")
                .build();
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
