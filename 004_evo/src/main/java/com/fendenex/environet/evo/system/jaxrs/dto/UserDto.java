/*
 * Transfer object for a station user, serialized by JAXB from its fields. equals and hashCode
 * include the BaseDto fields through callSuper.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A user of the station, as the web application sees it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class UserDto extends BaseDto {

    private String userName;

    /**
     * Sent to the station when a user is made or the password changed; the station never sends it.
     */
    private String password;

    /**
     * UserService compares this with READ_WRITE and READ_ACK; a null permission matches neither.
     */
    private UserPermission userPermission;

    /**
     * The tenant a tenant's user belongs to; null for the site's own users.
     */
    private String tenantId;

    /**
     * Null when the account does not expire.
     */
    private Date expiration;

}
