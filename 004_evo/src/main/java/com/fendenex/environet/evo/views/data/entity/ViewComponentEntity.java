/*
 * JPA entity for the view_component table, holding one component of a view: its type, geometry,
 * label and background styling, heatmap, hyperlink and data-binding settings. Components nest into
 * groups: group is the owning side that stores group_id, and groupMembers is the inverse list,
 * whose order is kept in a pos column. Lombok generates accessors, and equals and hashCode also
 * include the superclass fields.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.views.svc.LabelAlignment;
import com.fendenex.environet.evo.views.svc.LabelStyle;
import com.fendenex.environet.evo.views.svc.ViewComponentType;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "view_component")
@Data
@EqualsAndHashCode(callSuper = true)
public class ViewComponentEntity extends BaseIdentifierEntity {

    /**
     * Stored as the enum constant's name, so renaming a ViewComponentType constant leaves existing
     * rows unreadable.
     */
    @Column(nullable = false)
    @NotNull
    @Enumerated(EnumType.STRING)
    private ViewComponentType componentType;

    /**
     * Foreign key to the containing group component; it is null for a component that belongs to no
     * group.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    private ViewComponentEntity group;

    /**
     * Because of mappedBy, only a member's group field writes group_id, so adding to this list
     * alone does not link a member. Cascade ALL carries persist and remove down to members, and
     * orphanRemoval deletes any member taken out of the list.
     */
    @OneToMany(mappedBy = "group", orphanRemoval = true, cascade = CascadeType.ALL)
    @OrderColumn(name = "pos")
    private List<ViewComponentEntity> groupMembers;

    /**
     * Required both by the column constraint and by bean validation, which rejects null and any
     * length outside 1 to 255.
     */
    @Column(nullable = false)
    @NotNull
    @Size(min = 1, max = 255)
    private String displayName;

    /**
     * Boxed Doubles, so an unset position or size is stored as NULL rather than zero.
     */
    private Double x;
    private Double y;
    private Double width;
    private Double height;
    private String labelText;
    private String labelDisplayType;

    /**
     * Both alignments are stored by enum name, like the style enums below.
     */
    @Enumerated(EnumType.STRING)
    private LabelAlignment labelHAlign;

    @Enumerated(EnumType.STRING)
    private LabelAlignment labelVAlign;

    private Double labelHPadding;
    private Double labelVPadding;

    @Enumerated(EnumType.STRING)
    private LabelStyle labelTextStyle;

    @Enumerated(EnumType.STRING)
    private LabelStyle bgStyle;

    private Double bgOpacity;

    private Double heatmapResolution;
    private String colorScale;
    private String URL;
    private String hyperlinkTarget;
    private String hyperlinkUrl;
    private String areaVertices;

    /**
     * Bounds of the data range, both nullable, with no ordering between them enforced here.
     */
    private Double dataRangeMin;
    private Double dataRangeMax;

    /**
     * Nested DataSetQuery enum, stored by its constant name.
     */
    @Enumerated(EnumType.STRING)
    private DataSetQuery.TimeFrame dataRangeTimeframe;

    private String dataUserEntryName;
    private String dataUserEntryLabel;

    /**
     * The category is stored by name, and dataCategoryId holds a separate free-form id string.
     */
    @Enumerated(EnumType.STRING)
    private DataSetQuery.Category dataCategory;

    private String dataCategoryId;

}
