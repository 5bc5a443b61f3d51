/*
 * Carries a log entry over JAXB with a free-text level. getLogLevel parses the level on each call,
 * and levelIsValid lets a caller reject an entry whose level names no java.util.logging level.
 */
package com.fendenex.environet.evo.facilities.jaxrs.entity;

import java.util.Date;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * An entry of the device log: what a job did to a device (or failed to), when, by whom, at which
 * level (a java.util.logging level name, e.g. INFO or SEVERE).
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceLog {

    private long id;
    private String deviceName;
    private String deviceLocation;
    private String deviceMacAddress;
    private String level;
    private String message;
    private String enteredBy;
    /**
     * Name of the JobBatchType of the job that wrote the entry.
     */
    private String logType;
    private Date timestamp;

    /**
     * The level as a java.util.logging level; null when the name is none.
     */
    public Level getLogLevel() {
        try {
            // Level.parse accepts a name or an integer value, so "info" and "800" both give INFO.
            // An unknown name throws IllegalArgumentException, which becomes null here.
            return level == null ? null : Level.parse(level.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean levelIsValid() {
        return getLogLevel() != null;
    }
}
