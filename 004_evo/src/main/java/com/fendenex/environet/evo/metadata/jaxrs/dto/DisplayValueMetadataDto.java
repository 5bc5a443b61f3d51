/*
 * Pairs a shown label with the value a client sends back. The all-arguments constructor takes
 * displayName then value, in field order, and JAXB needs the no-arguments one.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A choice offered to clients: the text to show and the value to send back.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class DisplayValueMetadataDto {
    private String displayName;
    private String value;
}
