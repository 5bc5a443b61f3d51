/*
 * Supplies the system-settings columns to entities that extend it, such as the snapshot's system
 * config. The enums turn strings from requests and units into constants through their lookup
 * methods. Lombok's @Data writes accessors, equals and hashCode.
 */
package com.fendenex.environet.evo.common.data.dto;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * The stored system settings of a unit: its label, description, administrator contact, language,
 * temperature units and remote syslog.
 */
@Data
@MappedSuperclass
public abstract class BaseSystemConfigDto {

    /**
     * The languages a unit's interface speaks.
     */
    public enum Language {
        DE, EN, ES, FR, JA, KO, PT, ZH;

        /**
         * The constant of that code in any case (e.g. "en"); null for others.
         */
        public static Language lookup(String name) {
            // The input is trimmed first, so " en " also matches EN. equalsIgnoreCase(null) is
            // false, so null matches nothing.
            for (Language language : values()) {
                if (language.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return language;
                }
            }
            return null;
        }
    }

    /**
     * Temperature units, with the value a unit's settings use for each.
     */
    public enum TempUnits {
        FAHRENHEIT("F"), CELSIUS("C");

        private final String hardwareValue;

        TempUnits(String hardwareValue) {
            this.hardwareValue = hardwareValue;
        }

        public String getHardwareValue() {
            return hardwareValue;
        }

        /**
         * The constant of that name ("Celsius") or hardware value ("C"), in any case; null for
         * others.
         */
        public static TempUnits lookup(String name) {
            for (TempUnits units : values()) {
                // Each constant is tried by name and then by its one-letter value, so "f", "F" and
                // " Fahrenheit " all give FAHRENHEIT.
                if (units.name().equalsIgnoreCase(name == null ? null : name.trim())
                        || units.hardwareValue.equalsIgnoreCase(name == null ? null : name.trim())) {
                    return units;
                }
            }
            return null;
        }
    }

    private String label;
    private String description;
    private String adminName;
    private String adminEmail;
    private String adminPhone;

    /**
     * Enum columns are stored by name, so reordering the constants is harmless but renaming one
     * leaves old rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private Language language;

    @Enumerated(EnumType.STRING)
    private TempUnits tempUnits;

    /**
     * Boxed types, so these can be null, which a primitive column could not hold.
     */
    private Boolean remoteSyslogEnabled;
    private String remoteSyslogIpAddress;
    private Integer remoteSyslogPort;
}
