/*
 * JPA entity for the reportlet_container table: a row that ties one reportlet to one report, with
 * the page number and box where the reportlet sits.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The place of one reportlet in a report: its page and its box on the report's layout.
 */
@Entity
@Table(name = "reportlet_container")
@Data
@ToString(exclude = {"report"})
@EqualsAndHashCode(exclude = {"report"}, callSuper = true)
public class ReportletContainerEntity extends BaseIdentifierEntity {

    // This is the owning side of ReportEntity.reportletContainers, and report_id is not nullable,
    // so a container needs its report before it is saved. The field is left out of toString and
    // equals to break the cycle.
    @ManyToOne
    @JoinColumn(name = "report_id", nullable = false)
    private ReportEntity report;

    // No cascade is set, so removing a container leaves its reportlet in place, and other reports
    // may place the same reportlet.
    @ManyToOne
    @JoinColumn(name = "reportlet_id", nullable = false)
    private ReportletEntity reportlet;

    // The report's container list is ordered by pageNumber, then yLocation, then xLocation.
    private int pageNumber;
    private int xLocation;
    private int yLocation;
    private int width;
    private int height;
}
