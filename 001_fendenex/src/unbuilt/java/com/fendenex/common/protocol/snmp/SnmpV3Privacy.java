/*
 * Lists SNMPv3 privacy choices and resolves text by case-insensitive constant name, so "aes128"
 * gives AES128 and "triple_des" gives TRIPLE_DES. Null, blank or other text gives null.
 */
package com.fendenex.common.protocol.snmp;

/**
 * SNMPv3 privacy protocols
 */
public enum SnmpV3Privacy {
    NONE,
    AES128,
    AES192,
    AES256,
    DES,
    TRIPLE_DES;

    public static SnmpV3Privacy lookup(String version) {
        SnmpV3Privacy toReturn = null;

        if (version != null && version.trim().length() > 0) {
            // try name
            try {
                toReturn = Enum.valueOf(SnmpV3Privacy.class, version.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                toReturn = null;
            }
        }

        return toReturn;
    }
}
