/*
 * Names the actions a hardware update can ask of a unit; lookup maps loosely written text to a
 * constant.
 */
package com.fendenex.environet.evo.hardware.svc;

/**
 * An action asked of a unit by a hardware update.
 */
public enum HardwareStatus {

    REBOOT, PARTIAL_RESET, FULL_RESET, FIRMWARE_UPDATE;

    /**
     * The constant of that name in any case; null for null, blank or unknown names.
     */
    public static HardwareStatus lookup(String name) {
        if (name != null) {
            for (HardwareStatus status : values()) {
                // The input is trimmed and compared without regard to case: " reboot " gives
                // REBOOT, and "" or "restart" match nothing.
                if (status.name().equalsIgnoreCase(name.trim())) {
                    return status;
                }
            }
        }
        return null;
    }
}
