/*
 * JPA entity for one legend entry on a view, holding a required name, an optional query category
 * and entry name, an optional min/max data range and a colour scale string.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Represents a legend element on a given view.
 */
@Entity
@Table(name = "view_legend")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewLegendEntity extends BaseIdentifierEntity {
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    /**
     * The enum is stored as its constant name, so renaming a constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private DataSetQuery.Category category;

    private String entryName;

    private Double dataRangeMin;

    private Double dataRangeMax;

    private String colorScale;
}
