package com.fendenex.environet.evo.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Response holder for Niagara requests.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class NiagaraResponseDto {

    /**
     * daq response payload, if available.
     */
    private String payload;

    /**
     * Locale-specific description of the response
     */
    private String localizedPayload;

    /**
     * status of daq response
     */
    private Integer status;

    /**
     * Time daq request was received
     */
    private long requestReceived;

    /**
     * Time daq response was sent
     */
    private long responseSent;
}
