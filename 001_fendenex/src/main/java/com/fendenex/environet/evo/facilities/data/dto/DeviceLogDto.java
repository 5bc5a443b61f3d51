/*
 * Entity for one device log row whose id the database assigns on insert, so a new object holds 0
 * until it is saved. level and logType are plain strings, and nothing here checks them against a
 * set of values.
 */
package com.fendenex.environet.evo.facilities.data.dto;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A stored entry of the device log; the timestamp in milliseconds since the epoch.
 */
@Data
@Entity
@Table(name = "device_log")
public class DeviceLogDto {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
    private String deviceName;
    private String deviceLocation;
    private String deviceMacAddress;
    private String level;
    private String message;
    private String enteredBy;
    private String logType;
    private long timestamp;
}
