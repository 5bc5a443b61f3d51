package com.fendenex.environet.evo.facilities.svc;

/**
 * Five data-type constants, each holding a camel-case tag returned by tag(), for example
 * "longType" for LONG_TYPE.
 */
public enum ModbusDataType {
    INTEGER_TYPE("integerType"),
    LONG_TYPE("longType"),
    FLOAT_TYPE("floatType"),
    SIGNED_INTEGER("signedInteger"),
    UNSIGNED_LONG("unsignedLong");

    private final String tag;

    ModbusDataType(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }
}
