/*
 * Turns a device's stored SNMP settings into an SnmpConfig for the SNMP client. Version and
 * communities are always copied, while port, transport and timeout are copied only when positive
 * or non-blank. One SNMPv3 user is chosen, the write user before the read user, and the security
 * level is derived from which protocols that user has. A null input gives null.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpConfig;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpV3Config;
import com.fendenex.environet.evo.facilities.jaxrs.entity.Device;

public class SnmpConfigService
{
	public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(Device.DeviceSnmpConfig deviceSnmpConfig)
	{
		SnmpConfig geistSnmpConfig = null;

		if (deviceSnmpConfig != null)
		{
			geistSnmpConfig = new SnmpConfig();

			geistSnmpConfig.setSnmpVersion(deviceSnmpConfig.getSnmpVersion());
			geistSnmpConfig.setReadCommunity(deviceSnmpConfig.getReadCommunity());
			geistSnmpConfig.setWriteCommunity(deviceSnmpConfig.getWriteCommunity());
			// Zero, negative or null ports leave the new SnmpConfig's own value in place;
			// transport and timeout below follow the same rule.
			if ((deviceSnmpConfig.getPort() != null) && (deviceSnmpConfig.getPort() > 0))
			{
				geistSnmpConfig.setPort(deviceSnmpConfig.getPort());
			}
			if ((deviceSnmpConfig.getTransport() != null) && (!deviceSnmpConfig.getTransport().trim().isEmpty()))
			{
				geistSnmpConfig.setTransport(deviceSnmpConfig.getTransport());
			}
			if ((deviceSnmpConfig.getTimeout() != null) && (deviceSnmpConfig.getTimeout() > 0))
			{
				geistSnmpConfig.setTimeout(deviceSnmpConfig.getTimeout());
			}

			Device.DeviceSnmpConfig.DeviceSnmpV3Config deviceSnmpV3Config = null;
			// A user counts as set only when its user name is non-blank; the write user wins when
			// both are set.
			if (snmpV3UserIsSet(deviceSnmpConfig.getSnmpV3WriteUser()))
			{
				deviceSnmpV3Config = deviceSnmpConfig.getSnmpV3WriteUser();
			}
			else if (snmpV3UserIsSet(deviceSnmpConfig.getSnmpV3ReadUser()))
			{
				deviceSnmpV3Config = deviceSnmpConfig.getSnmpV3ReadUser();
			}

			if (deviceSnmpV3Config == null)
			{
				// Without a usable v3 user the v3 parameters are cleared explicitly.
				geistSnmpConfig.setSnmpV3Parameters(null);
			}
			else
			{
				if (geistSnmpConfig.getSnmpV3Parameters() == null)
				{
					geistSnmpConfig.setSnmpV3Parameters(new SnmpV3Config());
				}
				SnmpV3Config snmpV3Config = geistSnmpConfig.getSnmpV3Parameters();

				snmpV3Config.setUserName(deviceSnmpV3Config.getUserName());

				boolean hasAuth = (deviceSnmpV3Config.getAuthProtocol() != null) &&
					(!deviceSnmpV3Config.getAuthProtocol().trim().isEmpty());
				boolean hasPrivacy = (deviceSnmpV3Config.getPrivacyProtocol() != null) &&
					(!deviceSnmpV3Config.getPrivacyProtocol().trim().isEmpty());

				// Level follows from non-blank protocol names: auth and privacy give AUTH_PRIV,
				// auth alone gives AUTH_NO_PRIV, and privacy without auth stays NO_AUTH_NO_PRIV.
				SnmpV3SecurityLevel snmpV3SecurityLevel = SnmpV3SecurityLevel.NO_AUTH_NO_PRIV;
				if (hasAuth && hasPrivacy)
				{
					snmpV3SecurityLevel = SnmpV3SecurityLevel.AUTH_PRIV;
				}
				else if (hasAuth == true)
				{
					snmpV3SecurityLevel = SnmpV3SecurityLevel.AUTH_NO_PRIV;
				}

				// Stored as the enum constant's name string, e.g. "AUTH_PRIV".
				snmpV3Config.setSecurityLevel(snmpV3SecurityLevel.name());

				// Protocols and passwords are copied as given, even when the chosen level does not
				// use them.
				snmpV3Config.setAuthProtocol(deviceSnmpV3Config.getAuthProtocol());
				snmpV3Config.setAuthPassword(deviceSnmpV3Config.getAuthPassword());
				snmpV3Config.setPrivacyProtocol(deviceSnmpV3Config.getPrivacyProtocol());
				snmpV3Config.setPrivacyPassword(deviceSnmpV3Config.getPrivacyPassword());
			}
		}

		return geistSnmpConfig;
	}

	private static boolean snmpV3UserIsSet(Device.DeviceSnmpConfig.DeviceSnmpV3Config deviceSnmpV3Config)
	{
		String userName = (deviceSnmpV3Config == null) ? null : deviceSnmpV3Config.getUserName();

		return ((userName != null) && (!userName.trim().isEmpty()));
	}
}
