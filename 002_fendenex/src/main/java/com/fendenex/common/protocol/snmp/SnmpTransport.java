package com.fendenex.common.protocol.snmp;

/**
 * Declaration order fixes ordinal() and compareTo order here.
 */
public enum SnmpTransport {
    UDP,
    TCP;
}
