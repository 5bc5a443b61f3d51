/*
 * Transfer form of one reportlet's place in a report, carrying the whole reportlet with it.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * The place of one reportlet in a report: its page and its box on the report's layout.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletContainerDto {

    private int pageNumber;
    private int xLocation;
    private int yLocation;
    private int width;
    private int height;
    /**
     * The reportlet itself, not only its id.
     */
    private ReportletDto reportlet;
}
