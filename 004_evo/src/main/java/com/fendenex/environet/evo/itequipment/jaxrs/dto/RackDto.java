/*
 * Transfer form of a rack that flattens the entity's links. The location is a nested LocationDto,
 * the collection is reduced to its id string, and the KPIs are three separate PointDto fields
 * rather than a list.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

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
 * An equipment rack at a site: its name, its front and rear size in rack units, its path, its
 * collection of points and its three KPI points.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class RackDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Path of the rack, used to name it in CSV files: the site name and the rack name joined with
     * "/" ("Site/Rack").
     */
    private String path;

    /**
     * The site of the rack. On create and update only its id is read.
     */
    private LocationDto location;

    /**
     * An Integer, so a missing value stays null here, whereas the entity stores an int.
     */
    private Integer rackUnitsFront;

    private Integer rackUnitsRear;

    /**
     * Only the id of the rack's collection, not the collection itself.
     */
    private String collectionId;

    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
