package com.fendenex.environet.evo.metadata.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Dto containing system metadata.
 *
 * Used as a jaxrs entity.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SystemMetadataDto {
    /**
     * Both values are kept as plain strings, and nothing here parses or checks the zone or offset.
     */
    private String timezone;
    private String timezoneOffset;
}
