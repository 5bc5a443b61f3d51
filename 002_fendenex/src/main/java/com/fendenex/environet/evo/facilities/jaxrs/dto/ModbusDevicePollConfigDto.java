/*
 * Carries one poll block of a Modbus device for REST transfer: where it starts, what data type it
 * reads, how many points it covers, and the error status the station reports for it. The fields
 * are boxed, so an omitted value stays null.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * One block of registers or coils that the station reads from a Modbus device in a single poll. A
 * config without an id is new; one with an id must already belong to the device.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusDevicePollConfigDto {

    private String id;

    private String name;

    private Boolean enabled;

    /**
     * Tells how startAddressValue is written: hex, decimal or Modbus notation.
     */
    private ModbusDataAddressType startAddressType;

    /**
     * This is a string, not a number, because how it is read depends on startAddressType.
     */
    private String startAddressValue;

    private ModbusPollConfigDataType pollConfigDataType;

    private Integer consecutivePointsToPoll;

    private Integer readGroupSize;

    /**
     * readStatusErrorCode and readStatusErrorDescription carry the station's read status for this
     * block.
     */
    private Integer readStatusErrorCode;

    private String readStatusErrorDescription;
}
