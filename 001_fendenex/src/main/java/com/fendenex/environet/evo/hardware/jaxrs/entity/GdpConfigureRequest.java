/*
 * Carries the settings sent to a unit in a CONFIGURE packet: DHCP on or off, host name, static
 * IPv4 address with prefix, and gateway.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The JSON payload of a GDP CONFIGURE packet: the network settings a unit is to take.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GdpConfigureRequest {

    /**
     * Boxed like the other fields, so a setting left unset stays null rather than taking a
     * default.
     */
    private Boolean dhcpOn;
    private String hostName;
    private String staticAddress;
    private Integer staticPrefix;
    private String ip4GW;
}
