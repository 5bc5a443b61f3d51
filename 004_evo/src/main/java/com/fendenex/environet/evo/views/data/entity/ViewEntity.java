/*
 * JPA entity for one view in a view set, owning its legends and the root of its component tree.
 * Both are cascaded with orphan removal, so saving or deleting a view carries them along. The set
 * reference is left out of toString and equals/hashCode because the set's own list of views would
 * otherwise recurse back here.
 */
package com.fendenex.environet.evo.views.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Represents a view within a view set, with its legends and component tree.
 */
@Entity
@Table(name = "view")
@Data
@ToString(exclude = {"viewSet"})
@EqualsAndHashCode(exclude = {"viewSet"}, callSuper = true)
public class ViewEntity extends BaseEntity {
    @NotNull
    @ManyToOne
    @JoinColumn(name = "view_set_id", nullable = false)
    private ViewSetEntity viewSet;

    @NotNull
    @Size(min = 1, max = 255)
    @Column(nullable = false)
    private String name;

    private Boolean defaultView;

    // The mapping goes one way only: the view_id column lives in view_legend, and the legend
    // entity has no field pointing back.
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "view_id", referencedColumnName = "id", nullable = false)
    private List<ViewLegendEntity> legends;

    @NotNull
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "view_component_id", nullable = false)
    private ViewComponentEntity viewComponentTree;
}
