/*
 * Holds everything an IP scan needs to reach and log into units. It has both the SNMP community
 * and the SNMP user, authentication and privacy settings, so one object serves either kind of SNMP
 * access.
 */
package com.fendenex.environet.evo.hardware.svc;

import lombok.Data;

/**
 * What an IP scan reaches the units with: their addresses (a list or ranges, as text), the
 * administrator login, the HTTP protocol and ports, and the SNMP settings.
 */
@Data
public class IpScanHardwareParams {

    /**
     * Raw text; it is parsed into addresses elsewhere.
     */
    private String targetIps;
    private String userName;
    private String password;
    private String httpProtocolToUse;
    private Integer httpPort;
    private Integer httpsPort;
    private Integer snmpPort;
    private String snmpVersion;
    private String transport;
    private String readCommunity;
    private String snmpUserName;
    private String authProtocol;
    private String authPassword;
    private String privacyProtocol;
    private String privacyPassword;
    private long timeout;
}
