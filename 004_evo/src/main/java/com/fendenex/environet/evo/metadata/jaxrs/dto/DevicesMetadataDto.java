/*
 * Sends manufacturers and models as bare strings and device types as a label with a value. A list
 * that was never set stays null rather than empty.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Choices for describing devices, and the KPI references that all devices matched by a query
 * have in common.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DevicesMetadataDto {
    private List<String> manufacturers;
    private List<String> models;
    private List<DisplayValueMetadataDto> deviceTypes;

    /**
     * Set only when the request carried a filter.
     */
    private List<String> commonKpiReferences;
}
