/*
 * Extends the inherited item data with a group flag and three point values, bound to XML field by
 * field through JAXB.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors, and equals and hashCode also compare the superclass fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupItemDto extends GroupableItemDto {
    private Boolean isGroup;
    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
