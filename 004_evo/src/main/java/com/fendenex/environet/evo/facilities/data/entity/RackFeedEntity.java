/*
 * Maps a rack feed: a name and the inverse list of the circuits on it.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A named power feed of racks. Its circuits are linked from the circuit side
 * (CircuitEntity.rackFeed).
 */
@Entity
@Table(name = "rack_feed")
@Data
@ToString(exclude = {"circuits"})
@EqualsAndHashCode(exclude = {"circuits"}, callSuper = true)
public class RackFeedEntity extends BaseEntity {

    private String name;

    // Because of mappedBy, changing this list writes nothing; setting CircuitEntity.rackFeed is
    // what moves a circuit to a feed.
    @OneToMany(mappedBy = "rackFeed")
    private List<CircuitEntity> circuits;
}
