/*
 * Carries write timing, write trigger flags and a stale time, bound field by field via JAXB with
 * Lombok accessors and no validation constraints.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkDto {
    private Long minWriteTime;
    private Long maxWriteTime;
    private Boolean writeOnStart;
    private Boolean writeOnUp;
    private Boolean writeOnEnabled;
    private Long staleTime;
}
