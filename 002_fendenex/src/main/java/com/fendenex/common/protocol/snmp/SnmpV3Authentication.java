package com.fendenex.common.protocol.snmp;

/**
 * NONE counts as no authentication when SnmpV3SecurityLevel derives a level.
 */
public enum SnmpV3Authentication {
    NONE,
    MD5,
    SHA1;
}
