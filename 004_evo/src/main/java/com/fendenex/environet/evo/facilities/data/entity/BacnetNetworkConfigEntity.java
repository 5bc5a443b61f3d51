/*
 * Holds a device's BACnet network number and object id. NetworkConfigEntity.bacnetConfig links to
 * this row and saves and removes it together with the network config.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BACnet settings of a device's network config, which owns this row.
 */
@Entity
@Table(name = "bacnet_network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class BacnetNetworkConfigEntity extends BaseIdentifierEntity {

    private Integer networkNumber;

    private Integer objectId;
}
