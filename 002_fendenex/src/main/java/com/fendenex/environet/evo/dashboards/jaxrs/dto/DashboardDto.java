package com.fendenex.environet.evo.dashboards.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A dashboard, as attached to a device or a device template. Callers use only the inherited id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class DashboardDto extends BaseDto {
}
