/*
 * Carries BACnet settings and status for the admin REST layer. Lombok @Data generates accessors,
 * equals, hashCode and toString, and JAXB binds the fields directly to XML.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BacnetConfigurationDto {
    private Boolean bacnetEnabled;
    private Long pollFrequency;
    private Integer objectId;
    private Integer networkNumber;
    private String adapter;
    private List<String> adapters;
    private String status;
    private String faultCause;
}
