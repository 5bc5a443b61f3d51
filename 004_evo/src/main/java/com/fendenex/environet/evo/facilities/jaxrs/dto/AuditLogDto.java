package com.fendenex.environet.evo.facilities.jaxrs.dto;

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
}
