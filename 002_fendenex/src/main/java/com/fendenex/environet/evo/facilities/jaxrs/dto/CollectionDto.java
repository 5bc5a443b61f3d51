/*
 * Groups the points under one owner for REST transfer. It keeps separate lists for the points the
 * collection outputs and the points it takes in, plus role tags that each carry one of those
 * points. The lists have no ordering or uniqueness rule of their own.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The points of a device, circuit, rack, group or tenant. Output points belong to the collection;
 * input points are points of other collections that feed it. Tagged points mark some of them by
 * role (KPI, tenant power, rack totals...).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class CollectionDto extends BaseDto {

    /**
     * The device that owns the collection, if any.
     */
    private DeviceDto device;

    private List<PointDto> inputPoints;

    private List<PointDto> outputPoints;

    /**
     * Each tag entry carries its own whole PointDto, so the tagged point is serialized again
     * rather than referenced by position in inputPoints or outputPoints.
     */
    private List<CollectionTagDto> taggedPoints;

    /**
     * A point tagged with a role in the collection: the tag type, the point, and the tag name
     * within that type (for example KPI1, or a TenantPower name).
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CollectionTagDto {
        /**
         * The role is tagType and tag taken together, so one point can carry several tags, and two
         * tags of one type are told apart by tag.
         */
        private CollectionTagType tagType;
        private PointDto point;
        private String tag;
    }
}
