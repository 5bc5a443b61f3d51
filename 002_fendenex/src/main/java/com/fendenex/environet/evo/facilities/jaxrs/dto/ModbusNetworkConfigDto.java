/*
 * Carries the Modbus part of a device's network settings: the unit address, a ping address with
 * its data and register type, byte orders for values that span registers, and the receive mode of
 * the host. It has no @XmlRootElement and is bound only when nested.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ByteOrder;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Modbus settings of a networked device.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusNetworkConfigDto {

    /**
     * Unit (slave) address, 0 to 255.
     */
    private Integer deviceAddress;

    /**
     * pingAddress is text, and it is read together with pingAddressDataType and
     * pingAddressRegType.
     */
    private String pingAddress;

    private ModbusDataType pingAddressDataType;

    private ModbusRegType pingAddressRegType;

    /**
     * Float and long values each have their own byte order, so a device can order them
     * differently.
     */
    private ByteOrder floatByteOrder;

    private ByteOrder longByteOrder;

    /**
     * Shared by every device on the same Modbus host.
     */
    private ProcessMode rxProcessMode;

    /**
     * Request only: the poll optimization the station is asked to perform. It is not stored.
     */
    private String pollConfigAction;
}
