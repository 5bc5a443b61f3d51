/*
 * Holds a unit's self-description as read from an INFO packet: its identity (model, OEM, version,
 * serial number, label), host name, whether an administrator exists and whether it can be
 * configured, and both its DHCP and static IPv4 settings with gateway and HTTP and HTTPS ports.
 * Every field is boxed or text, so anything the unit leaves out stays null. Lombok generates the
 * accessors and JAXB binds the fields directly.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The JSON payload of a GDP INFO packet: what a unit tells about itself when it answers a
 * discovery or info request. The MAC address is not in the payload; it is the packet's source.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GdpInfoReply {

    private String macAddress;
    private String model;
    private String oem;
    private String version;
    private String serialNumber;
    private String label;
    private String hostName;
    private Boolean adminExists;
    private Boolean configurable;
    private Boolean dhcpOn;
    private String dhcpAddress;
    private Integer dhcpPrefix;
    private String staticAddress;
    private Integer staticPrefix;
    private String ip4GW;
    private Integer httpPort;
    private Integer httpsPort;
}
