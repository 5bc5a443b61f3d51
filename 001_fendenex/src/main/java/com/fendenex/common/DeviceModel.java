/*
 * Maps model strings to constants that carry display names. lookup accepts either the constant
 * name in any case or the exact display name, and returns null when neither matches or the input
 * is null or blank.
 */
package com.fendenex.common;

/**
 * Enumeration of manufacturer models for a device
 */
public enum DeviceModel
{
    UNKNOWN("Unknown"),
    OTHER("Other"),
    GEIST_UPGRADEABLE_SERIES_V2("Upgradeable v2"),
    GEIST_UPGRADEABLE_SERIES_V1("Upgradeable v1"),
    GEIST_R_SERIES_V5("R-Series v5"),
    GEIST_R_SERIES_V4("R-Series v4"),
    GEIST_R_SERIES_V3("R-Series v3"),
    GEIST_WATCHDOG_15("Watchdog 15"),
    GEIST_WATCHDOG_100("Watchdog 100"),
    GEIST_WATCHDOG_1000("Watchdog 1000"),
    GEIST_WATCHDOG_1200("Watchdog 1200"),
    GEIST_WATCHDOG_1250("Watchdog 1250"),
    GEIST_WATCHDOG_1400("Watchdog 1400");

    private String displayName;

    private DeviceModel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }


    public static DeviceModel lookup(String value) {
        DeviceModel toReturn = null;

        if (value != null && value.trim().length() > 0) {
            // try name
            try {
                toReturn = Enum.valueOf(DeviceModel.class, value
                        .toUpperCase());
            } catch (Exception ignored) {
                toReturn = null;
            }
            // try display name
            if (toReturn == null) {
                for (DeviceModel entity : values()) {
                    if (entity.getDisplayName().equals(value)) {
                        return entity;
                    }
                }
            }
        }
        return toReturn;
    }

}
