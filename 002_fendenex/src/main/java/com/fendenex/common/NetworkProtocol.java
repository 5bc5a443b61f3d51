package com.fendenex.common;

/**
 * Protocols the station uses to talk to a networked device.
 */
public enum NetworkProtocol {
    SNMP,
    MODBUS,
    BACNET;
}
