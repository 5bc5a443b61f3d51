/*
 * Maps a circuit row: its type, phase, direction and first enclosure position. It also holds
 * many-to-one links to its device, rack, rack feed and tenant, each through its own id column, and
 * owns its collection of points.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.CircuitType;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A circuit of a device, optionally placed in a rack on a rack feed and let to a tenant. The
 * circuit owns its collection of points: saving or deleting the circuit saves or deletes it.
 * The device, rack feed and tenant each list their circuits, so those links are left out of
 * toString and equals/hashCode.
 */
@Entity
@Table(name = "circuit")
@Data
@ToString(exclude = {"device", "rackFeed", "tenant"})
@EqualsAndHashCode(exclude = {"device", "rackFeed", "tenant"}, callSuper = true)
public class CircuitEntity extends BaseEntity {

    private String name;

    // Stored by name, like phase below, so renaming a CircuitType or Phase constant no longer
    // matches the rows already stored.
    @Enumerated(EnumType.STRING)
    private CircuitType circuitType;

    @Enumerated(EnumType.STRING)
    private Phase phase;

    /**
     * True for an input (feed) circuit, false for an output (branch) circuit.
     */
    private Boolean isInput;

    /**
     * First position the circuit takes in its device's enclosure; it takes one position per pole.
     */
    private Integer position;

    // Owning side of DeviceEntity.circuits: setting this field, not adding to the device's list,
    // is what writes device_id.
    @ManyToOne
    @JoinColumn(name = "device_id")
    private DeviceEntity device;

    @ManyToOne
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    // Rack feed and tenant work the same way: their circuit lists are inverse sides, so only these
    // fields write rack_feed_id and tenant_id.
    @ManyToOne
    @JoinColumn(name = "rack_feed_id")
    private RackFeedEntity rackFeed;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private TenantEntity tenant;

    // Cascade ALL: persisting or removing the circuit persists or removes its collection too, and
    // through the collection's own cascade also the collection's output points.
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;
}
