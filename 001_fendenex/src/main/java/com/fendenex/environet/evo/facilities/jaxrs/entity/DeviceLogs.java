/*
 * totalCount is set separately from the list, so it can exceed the list's size when the list holds
 * only one page.
 */
package com.fendenex.environet.evo.facilities.jaxrs.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A page of device log entries and how many there are in all.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceLogs {

    private List<DeviceLog> deviceLogs;
    private long totalCount;
}
