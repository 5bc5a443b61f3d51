/*
 * Validates an IP address and an SnmpConfig and, only when both pass, constructs the SNMP4J-backed
 * SnmpService. Each check throws InvalidParameterException with a message key for the first
 * problem it finds, so the order of checks decides which error a caller sees. Community-based
 * versions need a non-empty read or write community. Every other version needs a complete SNMPv3
 * user, with protocols and passwords demanded according to the security level.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;

public class SnmpServiceManager {
    public static final int PASSWORD_MIN_LEN = 8;

    /**
     * Validation runs before construction, so bad input never reaches the service constructor. No
     * validation step declares IOException, so it can only come from that constructor.
     */
    public static SnmpService make(String ipAddress, SnmpConfig params)
            throws IOException {
        validateSnmpConfig(ipAddress, params);
        SnmpService snmpInterface = new Snmp4jSnmpService(ipAddress, params);

        return snmpInterface;
    }

    /**
     * True only for a non-null name containing a non-whitespace character, so " " is illegal.
     */
    public static boolean nameIsLegal(String name) {
        return (name != null) && (!name.trim().isEmpty());
    }

    /**
     * Checks run in this order: config, version, port, transport, then credentials. Port is only
     * tested for null, so 0 passes here.
     */
    public static void validateSnmpConfig(SnmpConfig snmpConfig) {
        if (snmpConfig == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
        }
        SnmpVersion snmpVersion = snmpConfig.getSnmpVersion();
        if (snmpVersion == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
        }
        if (snmpConfig.getPort() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_MISSING_PORT);
        }
        if (snmpConfig.getTransport() == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_TRANSPORT);
        }
        if (snmpVersion.isCommunityAuth()) {
            // There is no trim here, unlike the v3 user name check, so a community of spaces
            // passes.
            boolean hasReadCommunity = (snmpConfig.getReadCommunity() != null)
                    && (!snmpConfig.getReadCommunity().isEmpty());
            boolean hasWriteCommunity = (snmpConfig.getWriteCommunity() != null)
                    && (!snmpConfig.getWriteCommunity().isEmpty());
            if ((!hasReadCommunity) && (!hasWriteCommunity)) {
                throw new InvalidParameterException(MessageKeys.SNMP_MISSING_COMMUNITY);
            }
        } else {
            SnmpV3Config v3Config = snmpConfig.getSnmpV3Parameters();
            if (v3Config == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PARAMETERS);
            }

            String userName = v3Config.getUserName();
            if ((userName == null) || (userName.trim().isEmpty())) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
            }

            SnmpV3SecurityLevel level = v3Config.getSecurityLevel();
            if (level == null) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_SECURITY_LEVEL);
            }

            // Protocols are checked before passwords. For example, AUTH_PRIV with an auth protocol
            // but privacy NONE fails with the missing-privacy-protocol key even when both
            // passwords are empty.
            if (missingAuthProtocol(level, v3Config)) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PROTOCOL);
            }
            if (missingPrivacyProtocol(level, v3Config)) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PROTOCOL);
            }

            // NO_AUTH_NO_PRIV skips both password checks, and AUTH_NO_PRIV checks only the auth
            // password.
            if ((level.equals(SnmpV3SecurityLevel.AUTH_NO_PRIV)) || (level.equals(SnmpV3SecurityLevel.AUTH_PRIV))) {
                validatePassword(true, v3Config.getAuthPassword());
            }

            if (level.equals(SnmpV3SecurityLevel.AUTH_PRIV)) {
                validatePassword(false, v3Config.getPrivacyPassword());
            }
        }
    }

    private static void validateSnmpConfig(String ipAddress, SnmpConfig snmpConfig) {
        validateIpAddress(ipAddress);
        validateSnmpConfig(snmpConfig);
    }

    /**
     * Null is rejected with its own key before NetworkUtils sees it; an invalid address is passed
     * along as the message argument.
     */
    private static void validateIpAddress(String ipAddress) {
        if (ipAddress == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IP_ADDRESS);
        }
        if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
            throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, ipAddress);
        }
    }

    /**
     * Only the two auth levels need a protocol, and NONE counts as missing just like null.
     */
    private static boolean missingAuthProtocol(SnmpV3SecurityLevel level, SnmpV3Config v3Config) {
        boolean missing = false;
        if ((SnmpV3SecurityLevel.AUTH_NO_PRIV.equals(level)) || (SnmpV3SecurityLevel.AUTH_PRIV.equals(level))) {
            SnmpV3Authentication auth = v3Config.getAuthProtocol();
            if ((auth == null) || (auth == SnmpV3Authentication.NONE)) {
                missing = true;
            }
        }
        return missing;
    }

    private static boolean missingPrivacyProtocol(SnmpV3SecurityLevel level, SnmpV3Config v3Config) {
        boolean missing = false;
        if (SnmpV3SecurityLevel.AUTH_PRIV.equals(level)) {
            SnmpV3Privacy privacy = v3Config.getPrivacyProtocol();
            if ((privacy == null) || (privacy == SnmpV3Privacy.NONE)) {
                missing = true;
            }
        }
        return missing;
    }

    /**
     * A null or blank password gives the missing key; otherwise fewer than 8 characters gives the
     * invalid key with 8 as its argument. "pass1234" passes and "pass123" fails, and surrounding
     * spaces count toward the length.
     */
    private static void validatePassword(boolean isAuthPassword, String password) {
        if ((password == null) || (password.trim().isEmpty())) {
            throw new InvalidParameterException(
                    isAuthPassword ? MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD
                            : MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
        }
        if (password.length() < 8) {
            throw new InvalidParameterException(
                    isAuthPassword ? MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD
                            : MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD,
                    Integer.valueOf(8));
        }
    }
}
