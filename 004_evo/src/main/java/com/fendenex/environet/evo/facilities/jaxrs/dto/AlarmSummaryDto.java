/*
 * Carries one alarm summary in JSON or XML, with JAXB binding the fields directly. Its id and
 * links come from BaseDto, and Lombok's equals and hashCode include those inherited fields. It
 * belongs to the NIAGARA query extension group, and the station's id-only point is replaced by the
 * full point before it is sent.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The alarm summary of one point, as the station keeps it. The station sends the point with its
 * id (or its device's collection id) only; the web application replaces it with the full point.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class AlarmSummaryDto extends BaseDto {

    private PointDto point;
}
