package com.fendenex.environet.evo.jobbatch.svc;

/**
 * Enumeration to represent the type of job batch represented by a job batch id.
 */
public enum JobBatchType {

    /**
     * Job batch that performs a backup.
     */
    BACKUP,

    /**
     * Job batch that validates points.
     */
    VALIDATE_POINTS,

    /**
     * Job batch that reads the settings of units (hardware scan).
     */
    HARDWARE_SCAN,

    /**
     * Job batch that changes the settings of units (hardware update).
     */
    HARDWARE_UPDATE,

    /**
     * Job batch that updates the firmware of units.
     */
    FIRMWARE_UPDATE;

    /**
     * The constant of that name in any case; null for null, blank or unknown names.
     */
    public static JobBatchType lookup(String name) {
        if (name != null) {
            for (JobBatchType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
