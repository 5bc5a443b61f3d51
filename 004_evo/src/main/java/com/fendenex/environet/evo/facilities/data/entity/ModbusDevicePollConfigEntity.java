/*
 * Holds one Modbus poll block: where polling starts, what data type is read, how many consecutive
 * points are read and in what group size, and a read status error code with its description.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A poll block of a Modbus device. NetworkConfigEntity.modbusDevicePollConfigs owns the link
 * (network_config_id) and the list order (pos).
 */
@Entity
@Table(name = "modbus_device_poll_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusDevicePollConfigEntity extends BaseIdentifierEntity {

    private String name;

    private Boolean enabled;

    /**
     * The start address is split into a type and a string value, and nothing here parses or checks
     * the value.
     */
    @Enumerated(EnumType.STRING)
    private ModbusDataAddressType startAddressType;

    private String startAddressValue;

    /**
     * Like startAddressType, this is stored by name, so renaming a constant no longer matches
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ModbusPollConfigDataType pollConfigDataType;

    private Integer consecutivePointsToPoll;

    private Integer readGroupSize;

    private Integer readStatusErrorCode;

    private String readStatusErrorDescription;
}
