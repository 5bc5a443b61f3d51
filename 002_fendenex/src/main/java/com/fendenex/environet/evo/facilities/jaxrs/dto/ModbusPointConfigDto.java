/*
 * Holds the Modbus address a point reads, with its data type and the bits taken from it. It has no
 * @XmlRootElement and is bound only when nested.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ModbusDataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Modbus source of a point. Boxed numbers, so an omitted value stays null rather than zero.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ModbusPointConfigDto {

    /**
     * Five-digit Modbus address whose first digit gives the table, e.g. "40001".
     */
    private String dataAddressValue;

    private ModbusDataType dataType;

    /**
     * beginningBit and numberOfBits select a bit field, while bitNumber selects a single bit.
     */
    private Integer beginningBit;

    private Integer numberOfBits;

    private Integer bitNumber;
}
