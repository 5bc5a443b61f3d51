/*
 * Status snapshot sent to the client, serialized by JAXB field by field, with a nested holder for
 * event counts and an enum for the system state. Lombok generates accessors, equals and hashCode
 * for both classes.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The state of the system for the status bar, readable without login. The user, component status
 * and event counts are set only for a logged-in user.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemStatusDto {

    private SystemState systemState;

    private String systemName;

    /**
     * Set while a restore is in progress.
     */
    private String restoreMessage;

    private String timezone;

    /**
     * Offset from UTC in the form +hhmm or -hhmm.
     */
    private String timezoneOffset;

    private UserDto currentUser;

    /**
     * Rolled-up status of all components.
     */
    private ComponentStatusDto componentStatus;

    /**
     * Events since the time the client asked about.
     */
    private EventCounts eventCountsSinceTime;

    /**
     * Numbers of alarms by type and of maintenance events started.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class EventCounts {
        /**
         * Primitive ints, so a count that was never set is sent as 0 rather than left out.
         */
        private int alarm;
        private int warning;
        private int info;
        private int down;
        private int maintenance;
    }

    /**
     * The states of the system.
     */
    public enum SystemState {
        /**
         * JAXB writes these constants by name, so renaming one changes what clients receive.
         */
        RUNNING,
        NOT_COMMISSIONED,
        RESTARTING,
        BACKUP_IN_PROGRESS,
        RESTORE_IN_PROGRESS
    }
}
