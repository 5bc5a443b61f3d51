/*
 * A plain data holder for one console message. Lombok generates the accessors, equals, hashCode
 * and toString, and JAXB binds the fields directly, so the field names are the element names.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One record of the station's console log.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConsoleLogDto {

    /**
     * Number of the record, in the order the station wrote them.
     */
    private long id;

    /**
     * When the message was written.
     */
    private Date timestamp;

    /**
     * Name of the log that wrote the message.
     */
    private String logName;

    /**
     * The message's severity: TRACE, MESSAGE, WARNING or ERROR.
     */
    private String severity;

    /**
     * The text of the message.
     */
    private String message;
}
