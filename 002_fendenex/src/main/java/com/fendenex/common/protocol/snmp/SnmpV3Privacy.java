package com.fendenex.common.protocol.snmp;

/**
 * NONE counts as no privacy when SnmpV3SecurityLevel derives a level.
 */
public enum SnmpV3Privacy {
    NONE,
    AES128,
    AES192,
    AES256,
    DES,
    TRIPLE_DES;
}
