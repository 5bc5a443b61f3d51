/*
 * JPA entity for the report table: a title, an orientation, a group name, and the containers that
 * place reportlets on its pages.
 */
package com.fendenex.environet.evo.analytics.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A report: a titled layout of reportlets on pages. The report owns its containers; the
 * reportlets they place are kept on their own.
 */
@Entity
@Table(name = "report")
@Data
@ToString(exclude = {"reportletContainers"})
@EqualsAndHashCode(exclude = {"reportletContainers"}, callSuper = true)
public class ReportEntity extends BaseEntity {

    private String title;

    private boolean landscape;

    private String groupName;

    // With cascade ALL and orphanRemoval, saving or removing the report does the same to its
    // containers, and a container dropped from this list is deleted. Containers load sorted by
    // page, then y, then x. The list is left out of toString and equals because each container
    // points back to its report.
    @OneToMany(mappedBy = "report", orphanRemoval = true, cascade = CascadeType.ALL)
    @OrderBy("pageNumber, yLocation, xLocation")
    private List<ReportletContainerEntity> reportletContainers;
}
