/*
 * Pairs each SNMP version with its number and resolves a version from either that number or the
 * constant name, returning null when nothing matches.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpVersion {
    V1(1),
    V2C(2),
    V3(3);

    private int version;

    SnmpVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * True for V1 and V2C, which authenticate with a community string; V3 gives false.
     */
    public boolean isCommunityAuth() {
        return equals(V1) || equals(V2C);
    }

    /**
     * Scans the constants in order: 2 gives V2C, while 4 gives null.
     */
    public static SnmpVersion lookup(int number) {
        SnmpVersion value = null;
        for (SnmpVersion snmpVersion : SnmpVersion.values()) {
            if (snmpVersion.getVersion() == number) {
                value = snmpVersion;
                break;
            }
        }

        return value;
    }

    public static SnmpVersion lookup(String name) {
        SnmpVersion toReturn = null;
        if (name != null && name.trim().length() > 0) {
            try {
                // "v2c" gives V2C, but "2" or "v2" give null; numbers need the int lookup.
                toReturn = Enum.valueOf(SnmpVersion.class, name.toUpperCase());
            } catch (Exception ignored) {
                toReturn = null;
            }
        }
        return toReturn;
    }
}
