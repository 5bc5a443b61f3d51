/*
 * JPA entity for the asset table. It links each asset to at most one rack and to an enclosing
 * asset, so enclosures form a tree that is read upward through enclosure and downward through
 * containedAssets. toString and equals leave out these links, which would otherwise recurse
 * between an asset and its enclosure.
 */
package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An IT asset. Its parent is a rack or an enclosure (an asset that holds other assets); an asset
 * with neither has no parent.
 */
@Entity
@Table(name = "asset")
@Data
@ToString(exclude = {"rack", "enclosure", "containedAssets"})
@EqualsAndHashCode(exclude = {"rack", "enclosure", "containedAssets"}, callSuper = true)
public class AssetEntity extends BaseEntity {

    private String name;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @ManyToOne
    @JoinColumn(name = "enclosure_id")
    private AssetEntity enclosure;

    /**
     * The assets this one holds as their enclosure (inverse of enclosure; no column of its own).
     */
    @OneToMany(mappedBy = "enclosure")
    private List<AssetEntity> containedAssets;
}
