package com.fendenex.environet.evo.hardware.jaxrs.entity;

import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A unit as the hardware list, scan and update see it: a device and what is to be done to it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Hardware extends Device {

    /**
     * Name of a HardwareStatus constant: the action asked of the unit (reboot, reset, firmware
     * update).
     */
    private String hardwareStatus;

    /**
     * The HTTP user marked as the primary administrator, the one the web application logs in with;
     * null when there is none.
     */
    public static DeviceHttpConfig.DeviceHttpUser getPrimaryDeviceHttpUser(Hardware hardware) {
        if (hardware != null && hardware.getHttpConfig() != null && hardware.getHttpConfig().getHttpUsers() != null) {
            for (DeviceHttpConfig.DeviceHttpUser user : hardware.getHttpConfig().getHttpUsers()) {
                if (Boolean.TRUE.equals(user.getIsPrimaryAdmin())) {
                    return user;
                }
            }
        }
        return null;
    }
}
