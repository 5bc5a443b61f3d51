/*
 * Derives the SNMPv3 security level from a network config's authentication and privacy protocols,
 * treating null and NONE alike as unset.
 */
package com.fendenex.common.protocol.snmp;

import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

public enum SnmpV3SecurityLevel {
    NO_AUTH_NO_PRIV,
    AUTH_NO_PRIV,
    AUTH_PRIV;

    public static SnmpV3SecurityLevel fromSnmpNetworkConfig(SnmpNetworkConfigDto snmpNetworkConfig) {
        SnmpV3SecurityLevel v3SecurityLevel = null;

        if (snmpNetworkConfig != null) {
            boolean isAuthSet = false;
            SnmpV3Authentication auth = snmpNetworkConfig.getV3AuthProtocol();
            if (auth != null && auth != SnmpV3Authentication.NONE) {
                isAuthSet = true;
            }

            boolean isPrivacySet = false;
            SnmpV3Privacy privacy = snmpNetworkConfig.getV3PrivacyProtocol();
            if (privacy != null && privacy != SnmpV3Privacy.NONE) {
                isPrivacySet = true;
            }

            // Default once a config exists; a null config skips this block and returns null.
            v3SecurityLevel = SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
            // Privacy without authentication, for example AES128 with NONE auth, still falls to
            // NO_AUTH_NO_PRIV, because only authentication picks a higher level.
            if (isAuthSet && isPrivacySet) {
                v3SecurityLevel = SnmpV3SecurityLevel.AUTH_PRIV;
            } else if (isAuthSet) {
                v3SecurityLevel = SnmpV3SecurityLevel.AUTH_NO_PRIV;
            }
        }

        return v3SecurityLevel;
    }
}
