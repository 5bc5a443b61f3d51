package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An equipment rack: its path, its collection of points and its three KPI points.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class RackDto extends BaseDto {

    /**
     * Path of the rack, used to name it in CSV files.
     */
    private String path;

    private String collectionId;

    private PointDto kpi1;
    private PointDto kpi2;
    private PointDto kpi3;
}
