/*
 * Maps free-text manufacturer strings to constants that each carry a display name. lookup first
 * tries the constant name in any case, then an exact display-name match, and returns null for
 * null, blank or unmatched input.
 */
package com.fendenex.common;

/**
 * Enumeration of manufacturers for a device
 */
public enum DeviceManufacturer
{
    UNKNOWN("Unknown"),
    OTHER("Other"),
    VERTIV("Vertiv"),
    GEIST("Geist");

    private String displayName;

    private DeviceManufacturer(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static DeviceManufacturer lookup(String type) {
        DeviceManufacturer toReturn = null;

        if (type != null && type.trim().length() > 0) {
            // try name
            try {
                // Uppercasing lets "geist" or "Geist" resolve to GEIST. The input is not trimmed,
                // so surrounding spaces make this step fail.
                toReturn = Enum.valueOf(DeviceManufacturer.class, type
                        .toUpperCase());
            } catch (Exception ignored) {
                toReturn = null;
            }
            // try display name
            if (toReturn == null) {
                for (DeviceManufacturer entity : values()) {
                    if (entity.getDisplayName().equals(type)) {
                        return entity;
                    }
                }
            }
        }
        return toReturn;
    }


}
