/*
 * A plain data holder for one audit record. Lombok generates the accessors, equals, hashCode and
 * toString, and JAXB binds the fields directly, so the field names are the element names in JSON
 * or XML.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One record of the station's audit log.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AuditLogDto {

    /**
     * Number of the record, in the order the station wrote them.
     */
    private long id;

    /**
     * When the change was made.
     */
    private Date timestamp;

    /**
     * The user who made the change.
     */
    private String userName;

    /**
     * What was done, such as PUT, POST or DELETE.
     */
    private String operation;

    /**
     * What it was done to: the station resource's path.
     */
    private String target;
}
