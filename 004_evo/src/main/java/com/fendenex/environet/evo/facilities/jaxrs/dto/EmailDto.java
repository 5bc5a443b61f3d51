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
     * Password of the mail account; cleared before the settings leave the web application.
     */
    private String password;
}
