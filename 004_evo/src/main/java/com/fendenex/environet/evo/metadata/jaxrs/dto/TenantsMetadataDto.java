/*
 * Sends the tenants' custom field names and their shared KPI references as plain string lists,
 * which JAXB binds straight from the fields.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The custom field names of tenants, and the KPI references that all tenants matched by a query
 * have in common.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantsMetadataDto {
    private List<String> customFields;
    private List<String> commonKpiReferences;
}
