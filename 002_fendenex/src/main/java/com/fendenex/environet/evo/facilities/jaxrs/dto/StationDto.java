/*
 * Carries station information out to clients, and carries restart, save and unit-conversion
 * requests in. The report fields are filled from the station. On a request only action and
 * unitConversion are read, so a client need not echo the rest.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The station's configuration and host platform as the station reports it, and the changes and
 * actions a client asks of it.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StationDto {

    private String stationId;

    private String stationName;

    /**
     * Requested action, the name of an Action constant in any case. Only read on requests.
     */
    private String action;

    /**
     * Requested unit conversion of the station. Only read on requests; null leaves it unchanged.
     */
    private UnitConversion unitConversion;

    private String host;
    private String hostId;
    private String niagaraVersion;
    private String environetVersion;
    private Date systemDate;

    private String javaVmName;
    private String javaVmVendor;
    private String javaVmVersion;
    private String osArch;
    private String osName;
    private String osVersion;
    private String model;
    private String locale;
    private String timeZone;

    /**
     * These are primitive numbers, so a report that lacks one reads 0 rather than null, and a
     * client cannot tell a real 0 from a missing value.
     */
    private int currentCpuUsage;
    private int overallCpuUsage;
    private int numCpus;
    /**
     * The memory sizes are longs, so values above int's maximum of 2147483647 still fit.
     */
    private long totalPhysicalMemory;
    private long freePhysicalMemory;

    private String engineWatchdogPolicy;

    /**
     * Milliseconds.
     */
    private long engineWatchdogTimeout;

    private boolean stationAutosaveEnabled;

    /**
     * Milliseconds.
     */
    private long stationAutosaveFrequency;

    private int stationSaveBackupCount;
    private String timezoneDayModeSupport;
    private String localDaemonAccess;
    private int localDaemonPort;
    private boolean allowStationRestart;

    private List<LoggedInUser> loggedInUsers;

    /**
     * Actions a client can ask the station to perform.
     */
    public enum Action {
        /**
         * Matched against action in any case, so "restart" or "Restart" both select RESTART.
         */
        RESTART,
        SAVE
    }

    /**
     * Unit conversions of the station; the lower-case constant name is the station's own name of
     * the conversion.
     */
    public enum UnitConversion {
        /**
         * A null unitConversion leaves the setting alone, so NONE is an explicit request for no
         * conversion, not a no-op. For example, METRIC reaches the station as "metric".
         */
        NONE,
        METRIC,
        ENGLISH
    }

    /**
     * The last login of one connection to the station.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LoggedInUser {
        /**
         * There is one entry per connection, so a user logged in twice appears twice.
         */
        private String username;
        private Date lastLoginTime;
        private String application;
        private String address;
    }
}
