/*
 * Pairs an item's id with its GroupItemType as a JAXB type serialized by field; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * An item that can be a member of a group: the id of a group, device, rack or tenant and its type.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupableItemDto {
    private String id;
    private GroupItemType type;
}
