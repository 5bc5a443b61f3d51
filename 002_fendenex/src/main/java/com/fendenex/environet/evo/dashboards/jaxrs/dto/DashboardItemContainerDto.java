/*
 * Carries one dashboard item's name, type, grid position and size, plus an optional reportlet.
 * Lombok generates its accessors, equality and string form, and JAXB binds its fields directly. A
 * name longer than 255 characters fails validation with the NAME_INVALID_LENGTH message key.
 */
package com.fendenex.environet.evo.dashboards.jaxrs.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardItemType;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class DashboardItemContainerDto {
    private String id;
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
    private DashboardItemType dashboardItemType;
    private int xLocation;
    private int yLocation;
    private int height;
    private int width;
    private ReportletDto reportlet;
}
