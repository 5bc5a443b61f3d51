package com.fendenex.environet.evo.facilities.svc;

/**
 * Three address-type constants, each paired with a lowercase text tag that tag() returns.
 */
public enum ModbusDataAddressType {
    HEX("hex"),
    DECIMAL("decimal"),
    MODBUS("modbus");

    private final String tag;

    ModbusDataAddressType(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
