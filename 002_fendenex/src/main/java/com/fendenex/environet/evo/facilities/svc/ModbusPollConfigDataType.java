package com.fendenex.environet.evo.facilities.svc;

/**
 * Four poll data-type constants, each carrying a camel-case tag returned by tag(), such as
 * "holdingRegister" for HOLDING_REGISTER.
 */
public enum ModbusPollConfigDataType {
    HOLDING_REGISTER("holdingRegister"),
    INPUT_REGISTER("inputRegister"),
    DISCRETE_COIL("discreteCoil"),
    DISCRETE_INPUT("discreteInput");

    private final String tag;

    ModbusPollConfigDataType(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
