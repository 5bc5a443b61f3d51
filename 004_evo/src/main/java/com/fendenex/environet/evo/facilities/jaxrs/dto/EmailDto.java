/*
 * Carries the station's e-mail settings and counters both ways. Clients read them, and send
 * settings back to change them. Lombok generates the accessors, equals, hashCode and toString, and
 * JAXB binds the fields by name.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's e-mail settings.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailDto {

    /**
     * Whether the station sends e-mail; while it does not, e-mail waits in its queue. The settings
     * are boxed, so that an update leaves those it does not give (null) as they are.
     */
    private Boolean enabled;

    /**
     * The mail (SMTP) server and its port.
     */
    private String hostname;

    /**
     * Port of the mail server named by hostname. Like the other boxed settings, it may be null in
     * an update.
     */
    private Integer port;

    /**
     * Sender address of the station's e-mail.
     */
    private String fromAddress;

    /**
     * Mail account the station logs in with.
     */
    private String userName;

    /**
     * Password of the mail account; cleared before the settings leave the web application.
     */
    private String password;

    /**
     * Number of e-mails sent since the count was last reset; the station's, not changed by an
     * update.
     */
    private Integer numberSent;

    /**
     * Number of e-mails waiting in the station's queue; the station's, not changed by an update.
     */
    private Integer queueSize;
}
