/*
 * Maps a location row made of plain text columns and one shared contact link.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A site where devices and racks are placed (DeviceEntity.location, RackEntity.location), with
 * its address and an optional contact.
 */
@Entity
@Table(name = "location")
@Data
@EqualsAndHashCode(callSuper = true)
public class LocationEntity extends BaseEntity {

    private String name;

    private String description;

    private String address;

    private String city;

    private String state;

    private String zip;

    /**
     * Many-to-one with no cascade: one contact can serve many locations, and it is neither saved
     * nor removed with them.
     */
    @ManyToOne
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;
}
