package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A site where devices and racks are placed (DeviceEntity.location, RackEntity.location).
 */
@Entity
@Table(name = "location")
@Data
@EqualsAndHashCode(callSuper = true)
public class LocationEntity extends BaseEntity {

    private String name;
}
