package com.fendenex.environet.evo.facilities.svc;

/**
 * Two register-type constants whose tag() returns "holding" or "input".
 */
public enum ModbusRegType {
    HOLDING("holding"),
    INPUT("input");

    private final String tag;

    ModbusRegType(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
