/*
 * Transfer object bound by JAXB through its fields and carrying one prototype name; Lombok's
 * equals and hashCode also include BaseDto's fields.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A user prototype of the station's LDAP authentication, identified by its name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapUserPrototypeDto extends BaseDto {

    private String prototypeName;
}
