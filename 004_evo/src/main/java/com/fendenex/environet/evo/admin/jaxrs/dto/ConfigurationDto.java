/*
 * Carries the general configuration between AdminResource and its clients, bound through JAXB
 * annotations, while Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The configuration information for the web-application.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationDto {

    @Size(max = 255, message = "{SYSTEM_NAME_INVALID_LENGTH}")
    private String systemName;
    private boolean isAdminPasswordSet;
    private boolean isSchedulerEnabled;
    private int schedulerThreadCount;
    private int schedulerShutdownTimeout;
    private String niagaraServersRetrieve;
    private String niagaraServersUpdate;
    private String niagaraAdminUserName;
    private String niagaraAdminPassword;

    private boolean isJobManagerEnabled;
    private int jobManagerThreadCount;
    private int jobManagerShutdownTimeout;

}
