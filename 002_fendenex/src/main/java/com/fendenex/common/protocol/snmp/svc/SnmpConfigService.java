/*
 * Builds SnmpConfig objects from two stored forms of a device's SNMP settings. One is a
 * network-config DTO that already holds enum values; the other is the hardware-side record, whose
 * version, transport and protocols are names resolved through lookup. Both overloads start from a
 * fresh SnmpConfig, so a port, transport or timeout that fails its check keeps the SnmpConfig
 * default. Each overload attaches an SnmpV3Config only when a v3 user with a non-blank name is
 * present, and the matching private snmpV3UserIsSet overload supplies that name test.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

public class SnmpConfigService {
    /**
     * A null DTO, or a DTO without SNMP settings, returns null rather than an empty config.
     */
    public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(NetworkConfigDto networkConfigDto) {
        SnmpConfig snmpConfig = null;
        if ((networkConfigDto != null) && (networkConfigDto.getSnmpConfig() != null)) {
            snmpConfig = new SnmpConfig();
            SnmpNetworkConfigDto snmpNetworkConfigDto = networkConfigDto.getSnmpConfig();
            snmpConfig.setSnmpVersion(snmpNetworkConfigDto.getVersion());
            // The single community string fills both read and write, so getCommunity returns it
            // whichever branch it takes.
            snmpConfig.setReadCommunity(snmpNetworkConfigDto.getCommunityString());
            snmpConfig.setWriteCommunity(snmpNetworkConfigDto.getCommunityString());

            // Port and timeout come from the outer network config, not from its SNMP part. Null,
            // zero or negative values keep the defaults, so port 0 still gives 161 while port 1161
            // is copied.
            if ((networkConfigDto.getPort() != null) && (networkConfigDto.getPort().intValue() > 0)) {
                snmpConfig.setPort(networkConfigDto.getPort());
            }
           
            // Transport is already an enum here, so only null is skipped and UDP stays.
            if (snmpNetworkConfigDto.getTransport() != null) {
                snmpConfig.setTransport(snmpNetworkConfigDto.getTransport());
            }
            if ((networkConfigDto.getResponseTimeout() != null) && (networkConfigDto.getResponseTimeout().longValue() > 0)) {
                snmpConfig.setTimeout(networkConfigDto.getResponseTimeout());
            }
            // Without a non-blank v3 user name the result carries no v3 parameters, whatever other
            // v3 fields the DTO holds.
            if (!snmpV3UserIsSet(snmpNetworkConfigDto)) {
                snmpConfig.setSnmpV3Parameters(null);
            } else {
                // A new SnmpConfig starts with no v3 parameters, so this creates the SnmpV3Config
                // that the setters below fill.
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
     * A null DTO counts as no user. A name of only spaces, such as "  ", also counts as unset
     * because it is trimmed before the empty test.
     */
    private static boolean snmpV3UserIsSet(SnmpNetworkConfigDto snmpNetworkConfigDto) {
        String username = snmpNetworkConfigDto == null ? null : snmpNetworkConfigDto.getV3UserName();
        return (username != null) && (!username.trim().isEmpty());
    }

    /**
     * The SNMP settings of a unit as the hardware stack keeps them (enumerated values by name). A
     * null input gives null. Port and timeout are copied only when positive, and transport only
     * when non-blank; otherwise SnmpConfig keeps its own values. The write user takes precedence
     * over the read user, and a user counts only when its name is non-blank; the security level
     * follows from which of its protocols are set.
     */
    public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(Device.DeviceSnmpConfig deviceSnmpConfig) {
        SnmpConfig snmpConfig = null;
        if (deviceSnmpConfig != null) {
            snmpConfig = new SnmpConfig();
            snmpConfig.setSnmpVersion(SnmpVersion.lookup(deviceSnmpConfig.getSnmpVersion()));
            snmpConfig.setReadCommunity(deviceSnmpConfig.getReadCommunity());
            snmpConfig.setWriteCommunity(deviceSnmpConfig.getWriteCommunity());
            if ((deviceSnmpConfig.getPort() != null) && (deviceSnmpConfig.getPort() > 0)) {
                snmpConfig.setPort(deviceSnmpConfig.getPort());
            }
            if ((deviceSnmpConfig.getTransport() != null) && (!deviceSnmpConfig.getTransport().trim().isEmpty())) {
                snmpConfig.setTransport(SnmpTransport.lookup(deviceSnmpConfig.getTransport()));
            }
            if ((deviceSnmpConfig.getTimeout() != null) && (deviceSnmpConfig.getTimeout() > 0)) {
                snmpConfig.setTimeout(deviceSnmpConfig.getTimeout());
            }
            Device.DeviceSnmpConfig.DeviceSnmpV3Config v3User = null;
            if (snmpV3UserIsSet(deviceSnmpConfig.getSnmpV3WriteUser())) {
                v3User = deviceSnmpConfig.getSnmpV3WriteUser();
            } else if (snmpV3UserIsSet(deviceSnmpConfig.getSnmpV3ReadUser())) {
                v3User = deviceSnmpConfig.getSnmpV3ReadUser();
            }
            if (v3User == null) {
                snmpConfig.setSnmpV3Parameters(null);
            } else {
                // Unlike the DTO overload, which delegates to SnmpV3SecurityLevel, this overload
                // derives the security level from the protocol names.
                SnmpV3Config snmpV3Config = new SnmpV3Config();
                snmpConfig.setSnmpV3Parameters(snmpV3Config);
                snmpV3Config.setUserName(v3User.getUserName());
                // A protocol counts as present only when its name is non-blank; passwords play no
                // part in choosing the level.
                boolean hasAuth = (v3User.getAuthProtocol() != null) && (!v3User.getAuthProtocol().trim().isEmpty());
                boolean hasPrivacy = (v3User.getPrivacyProtocol() != null) && (!v3User.getPrivacyProtocol().trim().isEmpty());
                // Worked cases: auth and privacy names both set give AUTH_PRIV; auth set with
                // blank privacy gives AUTH_NO_PRIV; privacy set with blank auth falls to
                // NO_AUTH_NO_PRIV, since this expression gives privacy without authentication no
                // level of its own.
                snmpV3Config.setSecurityLevel(hasAuth && hasPrivacy ? SnmpV3SecurityLevel.AUTH_PRIV
                        : hasAuth ? SnmpV3SecurityLevel.AUTH_NO_PRIV : SnmpV3SecurityLevel.NO_AUTH_NO_PRIV);
                snmpV3Config.setAuthProtocol(SnmpV3Authentication.lookup(v3User.getAuthProtocol()));
                snmpV3Config.setAuthPassword(v3User.getAuthPassword());
                snmpV3Config.setPrivacyProtocol(SnmpV3Privacy.lookup(v3User.getPrivacyProtocol()));
                snmpV3Config.setPrivacyPassword(v3User.getPrivacyPassword());
            }
        }
        return snmpConfig;
    }

    /**
     * Same test as the DTO overload, applied to the hardware-side user record: a null record or a
     * blank name means unset.
     */
    private static boolean snmpV3UserIsSet(Device.DeviceSnmpConfig.DeviceSnmpV3Config deviceSnmpV3Config) {
        String userName = (deviceSnmpV3Config == null) ? null : deviceSnmpV3Config.getUserName();
        return (userName != null) && (!userName.trim().isEmpty());
    }
}
