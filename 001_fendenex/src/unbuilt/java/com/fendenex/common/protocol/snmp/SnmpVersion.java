/*
 * Ties each SNMP version constant to its number and offers lookup by name or by number, each
 * returning null when nothing matches.
 */
package com.fendenex.common.protocol.snmp;

/**
 * SNMP protocol versions
 */
public enum SnmpVersion {
    V1(1),
    V2C(2),
    V3(3);
    private int version;

    private SnmpVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;

    }

    /**
     * True for V1 and V2C, false for V3.
     */
    public boolean isCommunityAuth() {
        return equals(V1) || equals(V2C);
    }


    public static SnmpVersion lookup(String name) {
        SnmpVersion toReturn = null;
        if (name != null && name.trim().length() > 0) {
            try {
                // Matches names only, so "v2c" gives V2C but "2" gives null. Numbers go through
                // lookup(int), where 2 gives V2C and 4 gives null.
                toReturn = Enum.valueOf(SnmpVersion.class, name.toUpperCase());
            } catch (Exception ignored) {
                toReturn = null;
            }
        }
        return toReturn;
    }


    public static SnmpVersion lookup(int version) {
        SnmpVersion toReturn = null;

        for (SnmpVersion entity : values()) {
            if (entity.getVersion() == version) {
                return entity;
            }
        }


        return toReturn;
    }
}
