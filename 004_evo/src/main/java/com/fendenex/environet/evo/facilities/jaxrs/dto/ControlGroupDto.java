/*
 * Carries a control group in JSON or XML, with JAXB binding the fields directly and Lombok
 * generating the accessors. The id and links come from BaseDto, and equals and hashCode include
 * them. The members are held as full point, rack and asset DTOs, and the group belongs to the EVO
 * query extension group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.List;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A named group of points, racks and assets that are controlled together. In CSV files the
 * members are given by path.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ControlGroupDto extends BaseDto {

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Free text, with no length limit set here.
     */
    private String description;

    private List<PointDto> points;

    private List<RackDto> racks;

    private List<AssetDto> assets;
}
