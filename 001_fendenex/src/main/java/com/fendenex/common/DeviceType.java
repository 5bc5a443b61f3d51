/*
 * Lists device kinds with display names. lookup resolves only by constant name, ignoring case, and
 * returns null for null, blank or unknown input.
 */
package com.fendenex.common;

/**
 * Enumeration of types of device
 */
public enum DeviceType
{
    ATS("ATS"),
    BCM("BCM"),
    CHILLER("Chiller"),
    CRAC("CRAC"),
    GEC("GEC"),
    ENVIRONMENTAL("Environmental"),
    GENERATOR("Generator"),
    IRC("IRC"),
    PDU("PDU"),
    RPP("RPP"),
    RPDU("rPDU"),
    RSMICRO("RSMICRO"),
    RSMINI("RSMini"),
    RSWI("RS-Wi"),
    UPS("UPS"),
    OTHER("Other");

    private String displayName;

    private DeviceType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static DeviceType lookup(String value) {
        DeviceType toReturn = null;

        if (value != null && value.trim().length() > 0) {
            try {
                // Display names are not consulted here, so "rPDU" resolves to RPDU only because
                // its uppercase form equals the constant name.
                toReturn = Enum.valueOf(DeviceType.class, value.toUpperCase());
            } catch (Exception ignored) {
                toReturn = null;
            }
        }

        return toReturn;
    }

}
