/*
 * JPA entity for the rack table: a named rack at one location that owns a one-to-one collection
 * and lists the assets pointing at it through their rack_id column. assets is left out of toString
 * and equals, because each asset refers back to its rack.
 */
package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An equipment rack at a location, with its front and rear size in rack units. The rack owns its
 * collection of points: saving or deleting the rack saves or deletes it.
 */
@Entity
@Table(name = "rack")
@Data
@ToString(exclude = {"assets"})
@EqualsAndHashCode(exclude = {"assets"}, callSuper = true)
public class RackEntity extends BaseEntity {

    private String name;

    @ManyToOne
    @JoinColumn(name = "location_id")
    private LocationEntity location;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    // A primitive int, so unlike the Integer in RackDto it cannot be null and is 0 on a new entity
    // until set.
    private int rackUnitsFront;

    private int rackUnitsRear;

    /**
     * The assets placed directly in this rack (inverse of AssetEntity.rack; no column of its own).
     */
    @OneToMany(mappedBy = "rack")
    private List<AssetEntity> assets;
}
