package com.fendenex.environet.evo.facilities.svc;

/**
 * Ten SNMP data-type constants with no fields or methods.
 */
public enum SnmpDataType {
    BITS,
    COUNTER,
    COUNTER_64,
    GAUGE,
    INTEGER_TYPE,
    IP_ADDRESS,
    OID,
    STRING_TYPE,
    TIMETICKS,
    UNSIGNED;
}
