/*
 * Sums up the statuses of a component's points as nine per-status counters plus one overall value,
 * for output inside device responses. It has no @XmlRootElement and is bound only when nested.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Status counts of a component's points plus the overall status derived from them. The counts are
 * primitives, so a new DTO reads 0 for each; overall stays null until set.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentStatusDto {

    /**
     * Nothing here derives overall from the counts or keeps the two consistent; the code that
     * builds the DTO sets both.
     */
    private ComponentStatus overall;

    private int alarmCount;

    private int warningCount;

    private int infoCount;

    private int faultCount;

    private int downCount;

    private int maintenanceCount;

    private int disabledCount;

    private int normalCount;

    private int unknownCount;
}
