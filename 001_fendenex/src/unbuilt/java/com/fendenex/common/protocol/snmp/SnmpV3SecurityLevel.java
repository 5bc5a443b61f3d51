/*
 * Lists SNMPv3 security levels from none up to authentication plus privacy. Text is resolved by
 * case-insensitive constant name, so "auth_priv" gives AUTH_PRIV, while unknown, null or blank
 * text gives null.
 */
package com.fendenex.common.protocol.snmp;

/**
 * SNMPv3 security levels
 */
public enum SnmpV3SecurityLevel {
    NO_AUTH_NO_PRIV,
    AUTH_NO_PRIV, // username/password
    AUTH_PRIV;  // username/password + enc

    public static SnmpV3SecurityLevel lookup(String version) {
        SnmpV3SecurityLevel toReturn = null;

        if (version != null && version.trim().length() > 0) {
            // try name
            try {
                toReturn = Enum.valueOf(SnmpV3SecurityLevel.class, version.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                toReturn = null;
            }
        }
        return toReturn;
    }
}
