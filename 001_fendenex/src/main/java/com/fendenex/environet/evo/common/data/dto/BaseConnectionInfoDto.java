/*
 * Supplies shared columns to entities that extend it. As a JPA mapped superclass it has no table
 * of its own, so each subclass, such as the snapshot's connection info, gets these fields beside
 * its own id. Lombok's @Data writes the accessors, equals and hashCode.
 */
package com.fendenex.environet.evo.common.data.dto;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * The stored outcome of the last connection to a unit: how it was reached, with which account,
 * whether it worked, when, and the message.
 */
@Data
@MappedSuperclass
public abstract class BaseConnectionInfoDto {

    public enum ConnectionType {
        HTTP, SNMP;

        /**
         * Compares against the trimmed input ignoring case, so " snmp " gives SNMP. Null or an
         * unknown name returns null, because equalsIgnoreCase(null) is false.
         */
        public static ConnectionType lookup(String name) {
            for (ConnectionType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The rights of the account the unit was reached with.
     */
    public enum AccountType {
        ADMIN, USER, GUEST;

        public static AccountType lookup(String name) {
            for (AccountType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                    return type;
                }
            }
            return null;
        }
    }

    @Enumerated(EnumType.STRING)
    private ConnectionType connectionType;

    @Enumerated(EnumType.STRING)
    private AccountType accountType;

    private Boolean connectionSuccessful;

    private String connectionMessage;

    /**
     * Milliseconds since the epoch.
     */
    private long connectionAttemptedDateTime;
}
