/*
 * Holds LDAP connection and attribute-mapping settings for the admin REST layer. Lombok @Data
 * generates accessors, equals, hashCode and toString for these package-private fields. With FIELD
 * access, JAXB maps every field to XML, connectionPassword included, and toString includes it as
 * well.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.AuthenticationMechanism;
import com.fendenex.environet.evo.analytics.svc.LdapType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapConfigurationDto {
    LdapType ldapType;
    Boolean connectionPoolingEnabled;
    String connectionUrl;
    Boolean ssl;
    String userLoginAttr;
    String userBase;
    String emailAttr;
    String fullNameAttr;
    String prototypeAttr;
    Long cacheExpiration;
    Integer connectionTimeout;
    String domain;
    String connectionUser;
    String connectionPassword;
    String bindFormat;
    AuthenticationMechanism authenticationMechanism;
}
