/*
 * Maps a device's Modbus settings: its device address, a ping address with its data type and
 * register type, the byte orders for float and long values, and a receive process mode.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.svc.ByteOrder;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Modbus settings of a device's network config, which owns this row.
 */
@Entity
@Table(name = "modbus_network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class ModbusNetworkConfigEntity extends BaseIdentifierEntity {

    private Integer deviceAddress;

    /**
     * The ping address is kept as a string; the two enums below say which data type and register
     * type it refers to.
     */
    private String pingAddress;

    @Enumerated(EnumType.STRING)
    private ModbusDataType pingAddressDataType;

    @Enumerated(EnumType.STRING)
    private ModbusRegType pingAddressRegType;

    /**
     * Every enum here is stored by name, so renaming a ByteOrder, ModbusDataType, ModbusRegType or
     * ProcessMode constant no longer matches the rows already stored.
     */
    @Enumerated(EnumType.STRING)
    private ByteOrder floatByteOrder;

    @Enumerated(EnumType.STRING)
    private ByteOrder longByteOrder;

    @Enumerated(EnumType.STRING)
    private ProcessMode rxProcessMode;
}
