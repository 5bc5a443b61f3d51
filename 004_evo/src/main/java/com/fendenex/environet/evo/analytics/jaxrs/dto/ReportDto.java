/*
 * Transfer form of a report: title, group, orientation and the containers placing reportlets, with
 * BaseDto's common fields.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A report: a titled set of reportlets laid out on pages.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportDto extends BaseDto {

    private String title;

    /**
     * The group the report is listed under; the reports' metadata lists the groups in use.
     */
    private String groupName;

    /**
     * Pages are printed in landscape orientation when true.
     */
    private boolean landscape;

    /**
     * Each container carries its reportlet and that reportlet's place on the layout.
     */
    private List<ReportletContainerDto> reportletContainers;
}
