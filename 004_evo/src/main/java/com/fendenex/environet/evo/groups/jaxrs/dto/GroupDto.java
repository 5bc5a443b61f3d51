/*
 * Carries a group over the REST API, with fields bound directly for XML. It gives the collection
 * as its id only and holds up to three KPI points. GroupService.convertToDtoUsingCachedValues
 * fills it from a GroupEntity.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A group in the group hierarchy. The path joins the names of the group and its parents with "/"
 * ("Campus/Floor1/RowA"); the name is its last segment.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class GroupDto extends BaseDto {

    /**
     * Bean validation rejects names longer than 255 characters with the NAME_INVALID_LENGTH
     * message.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String path;

    private String description;

    private LocationDto location;

    private ContactDto contact;

    /**
     * Null when the group has no collection.
     */
    private String collectionId;

    /**
     * These are the points tagged KPI1 to KPI3 in the group's collection. They stay null for
     * minimal data or when the tag is missing.
     */
    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
