package com.fendenex.environet.evo.itequipment.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An IT asset. Its parent is a rack or an enclosure (an asset that holds other assets); an asset
 * with neither has no parent.
 */
@Entity
@Table(name = "asset")
@Data
@EqualsAndHashCode(callSuper = true)
public class AssetEntity extends BaseEntity {

    private String name;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @ManyToOne
    @JoinColumn(name = "enclosure_id")
    private AssetEntity enclosure;
}
