/*
 * Lists SNMPv3 authentication choices, including NONE, and turns text into one by case-insensitive
 * name. "sha1" gives SHA1, while null, blank or unmatched text gives null.
 */
package com.fendenex.common.protocol.snmp;

/**
 * SNMPv3 authentication protocols
 */
public enum SnmpV3Authentication {
    NONE,
    MD5,
    SHA1;

    public static SnmpV3Authentication lookup(String version) {
        SnmpV3Authentication toReturn = null;

        if (version != null && version.trim().length() > 0) {
            // try name
            try {
                toReturn = Enum.valueOf(SnmpV3Authentication.class, version.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                toReturn = null;
            }
        }

        return toReturn;
    }

}
