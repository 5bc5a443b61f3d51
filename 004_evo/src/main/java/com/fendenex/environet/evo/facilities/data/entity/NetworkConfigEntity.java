/*
 * Maps a device's network settings: shared transport fields, one optional config per protocol, and
 * an ordered list of Modbus poll blocks. Each protocol config is an owned one-to-one with orphan
 * removal, so replacing it or setting it to null deletes the old row when the network config is
 * saved. Deleting the network config deletes all of them.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Network settings of a device, which owns this row. Only the protocol config that matches
 * networkProtocol is used. The protocol configs and poll blocks live and die with it.
 */
@Entity
@Table(name = "network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class NetworkConfigEntity extends BaseIdentifierEntity {

    /**
     * Stored by name; the device DAO compares it with 'MODBUS' and 'BACNET' in JPQL.
     */
    @Enumerated(EnumType.STRING)
    private NetworkProtocol networkProtocol;

    /**
     * Plain string columns: the entity does no format check on the MAC or IP address.
     */
    private String macAddress;

    private String ipAddress;

    private Integer port;

    private Boolean pollEnabled;

    /**
     * Milliseconds; null for BACnet devices, like retryCount and responseTimeout.
     */
    private Long pollFrequency;

    /**
     * Like pollFrequency, this is null for BACnet devices, as the comment on pollFrequency says.
     */
    private Integer retryCount;

    private Long responseTimeout;

    /**
     * Owning side through snmp_network_config_id. SnmpNetworkConfigEntity has no field pointing
     * back, so the link lives only in this row.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "snmp_network_config_id")
    private SnmpNetworkConfigEntity snmpConfig;

    /**
     * The Modbus and BACnet configs work the same way, each through its own id column in this row.
     */
    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "modbus_network_config_id")
    private ModbusNetworkConfigEntity modbusConfig;

    @OneToOne(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "bacnet_network_config_id")
    private BacnetNetworkConfigEntity bacnetConfig;

    /**
     * The poll blocks keep no back reference, so network_config_id is written from this side. A
     * block removed from the list is deleted, and pos keeps the list order.
     */
    @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name = "network_config_id", referencedColumnName = "id")
    @OrderColumn(name = "pos")
    private List<ModbusDevicePollConfigEntity> modbusDevicePollConfigs;
}
