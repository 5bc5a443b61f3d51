/*
 * Wraps a list of certificates in a single JAXB root element, and the query extension annotation
 * assigns it to the NIAGARA group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class CertificatesDto {

    /**
     * No list is created by default, so this stays null until it is set.
     */
    private List<CertificateDto> certificates;
}
