/*
 * Holds four int values for numeric, boolean, enum and string points and a list of enum value
 * strings, bound field by field through JAXB with Lombok-generated accessors.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Dto containing points metadata.
 *
 * Mainly used as jaxrs entity.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PointsMetadataDto {
    private int numericPoints;
    private int booleanPoints;
    private int enumPoints;
    private int stringPoints;
    private List<String> enumValues;
}
