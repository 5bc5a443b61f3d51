/*
 * Carries the e-mail recipient of an alarm class as a name plus a list of address entries.
 * AlarmClassDto nests it, and it can also be bound as a root XML element.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An e-mail recipient of station alarms: its name and the addresses it sends to.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailRecipientDto {

    /**
     * Name of the recipient; required when the recipient is set on an alarm class.
     */
    private String name;

    /**
     * The addresses the alarms go to, in the form the station's address list is built from.
     */
    private List<EmailAddress> emailAddresses;

    /**
     * One address of a recipient, with the name shown beside it.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EmailAddress {
        /**
         * Both parts are plain strings with no format check here, so an entry may carry an address
         * without a display name.
         */
        private String emailAddress;
        private String emailName;
    }
}
