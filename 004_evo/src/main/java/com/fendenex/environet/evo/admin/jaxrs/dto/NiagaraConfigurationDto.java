package com.fendenex.environet.evo.admin.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's administration settings.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NiagaraConfigurationDto {
}
