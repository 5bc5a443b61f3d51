/*
 * JPA entity for the reportlet table: title, group, chart type, axis labels, free-form user data
 * and the data definitions, the last two stored as large text.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A reportlet: one chart, table or text element that reports place. Its data definitions are
 * kept as the JSON of ReportletDto.dataDefinitions.
 */
@Entity
@Table(name = "reportlet")
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportletEntity extends BaseEntity {

    private String title;

    private String groupName;

    private String chartType;

    @Lob
    private String userData;

    private String xAxisLabel;

    private String yAxis1Label;

    @Lob
    private String dataDefinitions;
}
