/*
 * Holds the fields of one license request e-mail. JAXB binds them by name and Lombok generates the
 * accessors.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A license request, sent as an e-mail through the station.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseRequestDto {

    /**
     * Recipient addresses, separated by commas.
     */
    private String sendTo;

    /**
     * Address that replies go to.
     */
    private String replyTo;

    /**
     * The e-mail's subject and body text.
     */
    private String subject;

    private String body;
}
