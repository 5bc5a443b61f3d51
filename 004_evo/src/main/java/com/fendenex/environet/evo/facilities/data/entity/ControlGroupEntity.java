/*
 * Maps a control group: a name, a description and three member lists. Each list is a many-to-many
 * owned by this side and written to its own join table keyed by control_group_id.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A named group of points, racks and assets that are controlled together. The members are kept in
 * one join table per kind; a member that is deleted leaves its groups (the join rows go with it).
 */
@Entity
@Table(name = "control_group")
@Data
@ToString(exclude = {"points", "racks", "assets"})
@EqualsAndHashCode(exclude = {"points", "racks", "assets"}, callSuper = true)
public class ControlGroupEntity extends BaseEntity {

    private String name;

    private String description;

    // Adding or removing a point here inserts or deletes a control_group_point row. There is no
    // cascade, so the points themselves are never saved or deleted through the group.
    @ManyToMany
    @JoinTable(name = "control_group_point",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "point_id"))
    private List<PointEntity> points;

    // Racks and assets below follow the same pattern. All three lists are left out of
    // equals/hashCode, so two groups compare by their own columns only.
    @ManyToMany
    @JoinTable(name = "control_group_rack",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "rack_id"))
    private List<RackEntity> racks;

    @ManyToMany
    @JoinTable(name = "control_group_asset",
            joinColumns = @JoinColumn(name = "control_group_id"),
            inverseJoinColumns = @JoinColumn(name = "asset_id"))
    private List<AssetEntity> assets;
}
