package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

public class SnmpConfigService {
    /**
     * Returns null when the DTO or its SNMP section is null. Otherwise, any field the DTO leaves
     * unset keeps the SnmpConfig default.
     */
    public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(NetworkConfigDto networkConfigDto) {
        SnmpConfig snmpConfig = null;
        if ((networkConfigDto != null) && (networkConfigDto.getSnmpConfig() != null)) {
            snmpConfig = new SnmpConfig();
            SnmpNetworkConfigDto snmpNetworkConfigDto = networkConfigDto.getSnmpConfig();
            snmpConfig.setSnmpVersion(snmpNetworkConfigDto.getVersion());
            // The DTO holds a single community string, which becomes both the read and the write
            // community.
            snmpConfig.setReadCommunity(snmpNetworkConfigDto.getCommunityString());
            snmpConfig.setWriteCommunity(snmpNetworkConfigDto.getCommunityString());

            // A zero or negative port keeps the default 161. The timeout below follows the same
            // rule and keeps 15000.
            if ((networkConfigDto.getPort() != null) && (networkConfigDto.getPort().intValue() > 0)) {
                snmpConfig.setPort(networkConfigDto.getPort());
            }
           
            if (snmpNetworkConfigDto.getTransport() != null) {
                snmpConfig.setTransport(snmpNetworkConfigDto.getTransport());
            }
            if ((networkConfigDto.getResponseTimeout() != null) && (networkConfigDto.getResponseTimeout().longValue() > 0)) {
                snmpConfig.setTimeout(networkConfigDto.getResponseTimeout());
            }
            // V3 parameters are built only when a non-blank v3 user name is present. Without one,
            // all other v3 fields in the DTO are ignored.
            if (!snmpV3UserIsSet(snmpNetworkConfigDto)) {
                snmpConfig.setSnmpV3Parameters(null);
            } else {
                if (snmpConfig.getSnmpV3Parameters() == null) {
                    snmpConfig.setSnmpV3Parameters(new SnmpV3Config());
                }
                SnmpV3Config snmpV3Config = snmpConfig.getSnmpV3Parameters();
                snmpV3Config.setUserName(snmpNetworkConfigDto.getV3UserName());
                snmpV3Config.setSecurityLevel(SnmpV3SecurityLevel.fromSnmpNetworkConfig(snmpNetworkConfigDto));
                snmpV3Config.setAuthProtocol(snmpNetworkConfigDto.getV3AuthProtocol());
                snmpV3Config.setAuthPassword(snmpNetworkConfigDto.getV3AuthPassword());
                snmpV3Config.setPrivacyProtocol(snmpNetworkConfigDto.getV3PrivacyProtocol());
                snmpV3Config.setPrivacyPassword(snmpNetworkConfigDto.getV3PrivacyPassword());
            }
        }
        return snmpConfig;
    }

    /**
     * Null-safe. A user name made only of whitespace counts as not set.
     */
    private static boolean snmpV3UserIsSet(SnmpNetworkConfigDto snmpNetworkConfigDto) {
        String username = snmpNetworkConfigDto == null ? null : snmpNetworkConfigDto.getV3UserName();
        return (username != null) && (!username.trim().isEmpty());
    }
}
