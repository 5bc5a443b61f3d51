/*
 * Names the SNMP transport protocols and maps text to one, ignoring case, returning null for null,
 * blank or unknown text.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpTransport {
    UDP,
    TCP;

    public static SnmpTransport lookup(String version) {
        SnmpTransport toReturn = null;

        if (version != null && version.trim().length() > 0) {
            // try name
            try {
                // Only the blank check trims, so " udp" still fails valueOf and ends as null,
                // while "udp" gives UDP.
                toReturn = Enum.valueOf(SnmpTransport.class, version.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                toReturn = null;
            }
        }

        return toReturn;
    }
}
