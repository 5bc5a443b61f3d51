/*
 * Builds SNMP sessions as Snmp4jSnmpService objects, but first checks their inputs and throws
 * InvalidParameterException on the first problem it finds. The numeric-version factory builds a
 * community config itself and checks only the version. The config factory checks the address first
 * and then the whole config. The class keeps no state beyond its two constants, and the checks
 * work only through static calls.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpConfig;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpV3Config;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.IOException;
import java.net.InetAddress;

public class SnmpServiceManager
{
	/**
	 * Used by the version and address checks. The config checks instead get a local prefix that
	 * includes the address, and that prefix shadows this one.
	 */
	private static final String errorPrefix = "Error creating snmp session: ";

	/**
	 * Applies to both the authentication password and the privacy password.
	 */
	public static final int PASSWORD_MIN_LEN = 8;

	/**
	 * The one community string serves as both read and write community. No transport is set and
	 * validateSnmpConfig is not run, so this path never checks the port, the community or the
	 * transport.
	 */
	public static SnmpService make(int version, InetAddress inetAddress, String community, int port)
			throws IOException
	{
		validateIsCommunityAuth(version);

		SnmpConfig snmpConfig = new SnmpConfig();
		// lookup cannot return null here because validateIsCommunityAuth has already rejected
		// unknown versions.
		snmpConfig.setSnmpVersion(SnmpVersion.lookup(version).name());
		snmpConfig.setReadCommunity(community);
		snmpConfig.setWriteCommunity(community);
		snmpConfig.setPort(port);

		// The address comes from an InetAddress, so it skips validateIpAddress.
		String ipAddress = inetAddress.getHostAddress();

		return new Snmp4jSnmpService(ipAddress, snmpConfig);
	}

	/**
	 * The address and the whole config are validated before any session object is built.
	 */
	public static SnmpService make(String ipAddress, SnmpConfig snmpConfig) throws IOException
	{
		validateSnmpConfig(ipAddress, snmpConfig);

		return new Snmp4jSnmpService(ipAddress, snmpConfig);
	}

	/**
	 * Returns false for null, empty or whitespace-only values. For example, "  " trims to "" and
	 * gives false, while " a " gives true.
	 */
	public static boolean nameIsLegal(String value)
	{
		boolean isLegal = (value != null);
		if (isLegal)
		{
			isLegal = (!value.trim().isEmpty());
		}

		return isLegal;
	}

	/**
	 * Checks run in order and the first failure throws. Community versions need at least one
	 * non-empty community. Version 3 needs a non-blank user, a known security level, protocols
	 * that match that level, and passwords of at least PASSWORD_MIN_LEN characters.
	 */
	public static void validateSnmpConfig(SnmpConfig snmpConfig, String errorPrefix)
	{
		// The null config is rejected first so that the getter calls below cannot run on null.
		if (snmpConfig == null)
		{
			throw new InvalidParameterException(errorPrefix + " Snmp configuration is undefined.");
		}

		if (snmpConfig.getSnmpVersion() == null)
		{
			throw new InvalidParameterException(errorPrefix + " Snmp version is undefined.");
		}

		// Looks up the version by its string name. A null result means the name is not known.
		SnmpVersion snmpVersion = SnmpVersion.lookup(snmpConfig.getSnmpVersion());
		if (snmpVersion == null)
		{
			String message = String.format("%s Snmp version '%s' is unsupported.", errorPrefix, snmpConfig.getSnmpVersion());
			throw new InvalidParameterException(message);
		}

		// The port is only checked for presence. Its value is not checked.
		if (snmpConfig.getPort() == null)
		{
			throw new InvalidParameterException(errorPrefix + " Snmp port is undefined.");
		}

		if (snmpConfig.getTransport() == null)
		{
			throw new InvalidParameterException(errorPrefix + " Transport protocol is undefined.");
		}

		// Any version without community auth goes to the version 3 branch.
		if (snmpVersion.isCommunityAuth())
		{
			// Communities are not trimmed, so a whitespace-only community counts as present.
			boolean hasReadCommunity = ((snmpConfig.getReadCommunity() != null) && (!snmpConfig.getReadCommunity().isEmpty()));
			boolean hasWriteCommunity = ((snmpConfig.getWriteCommunity() != null) && (!snmpConfig.getWriteCommunity().isEmpty()));

			// One community is enough. For example, a read community "public" with a null write
			// community passes.
			if ((!hasReadCommunity) && (!hasWriteCommunity))
			{
				throw new InvalidParameterException(errorPrefix + " No community string provided.");
			}
		}
		else
		{
			SnmpV3Config snmpV3 = snmpConfig.getSnmpV3Parameters();

			if (snmpV3 == null)
			{
				throw new InvalidParameterException(errorPrefix + " Snmp version 3 parameters not provided.");
			}
			else
			{
				String userName = snmpV3.getUserName();
				if (userName == null || userName.trim().isEmpty())
				{
					throw new InvalidParameterException(errorPrefix + " Snmp version 3 user name not provided.");
				}

				SnmpV3SecurityLevel snmpV3SecurityLevel = SnmpV3SecurityLevel.lookup(snmpV3.getSecurityLevel());
				if (snmpV3SecurityLevel == null)
				{
					throw new InvalidParameterException(errorPrefix + " Unknown Snmp version 3 security level: " + snmpV3.getSecurityLevel());
				}

				// Returns false for security levels that need no authentication, so a no-auth
				// level passes without any protocol set.
				if (missingAuthProtocol(snmpV3SecurityLevel, snmpV3))
				{
					throw new InvalidParameterException(errorPrefix + " Snmp version 3 authentication protocol not provided.");
				}

				if (missingPrivacyProtocol(snmpV3SecurityLevel, snmpV3))
				{
					throw new InvalidParameterException(errorPrefix + " Snmp version 3 privacy protocol not provided.");
				}

				// Password checks come after the protocol checks, so a missing protocol is
				// reported first.
				if (snmpV3SecurityLevel.equals(SnmpV3SecurityLevel.AUTH_NO_PRIV) ||
					snmpV3SecurityLevel.equals(SnmpV3SecurityLevel.AUTH_PRIV))
				{
					validatePassword("Authentication password", snmpV3.getAuthPassword());
				}

				// Only AUTH_PRIV needs the second password. AUTH_NO_PRIV checks just the
				// authentication password.
				if (snmpV3SecurityLevel.equals(SnmpV3SecurityLevel.AUTH_PRIV))
				{
					validatePassword("Privacy password", snmpV3.getPrivacyPassword());
				}
			}
		}
	}

	private static void validateSnmpConfig(String ipAddress, SnmpConfig snmpConfig)
	{
		// Address errors use the class-level errorPrefix, which lacks the address. Config errors
		// use this local prefix.
		String errorPrefix = String.format("Error creating snmp session to %s: ", ipAddress);
		// The address is checked before the config, so a bad address is reported even when the
		// config is also bad.
		validateIpAddress(ipAddress);

		validateSnmpConfig(snmpConfig, errorPrefix);
	}

	/**
	 * Throws instead of returning null, so callers can dereference the result directly.
	 */
	private static SnmpVersion convertToSnmpVersion(int version)
	{
		SnmpVersion snmpVersion =  SnmpVersion.lookup(version);

		if (snmpVersion == null)
		{
			throw new InvalidParameterException(errorPrefix + "unsupported snmp version: " + version);
		}

		return snmpVersion;
	}

	private static void validateIsCommunityAuth(int version)
	{
		SnmpVersion snmpVersion = convertToSnmpVersion(version);

		// A known version without community auth is rejected here, so the community factory cannot
		// build a session for it.
		if (!snmpVersion.isCommunityAuth())
		{
			throw new InvalidParameterException(
					String.format("%s community authentication specified on snmp version %d that does not support it",
							errorPrefix, version));
		}
	}

	private static void validateIpAddress(String ipAddress)
	{
		String message = null;

		if (ipAddress == null)
		{
			throw new InvalidParameterException(errorPrefix + "No ip Address provided.");
		}
		else if (!NetworkUtils.ipAddressIsValid(ipAddress))
		{
			message = String.format("%s ip address '%s' is invalid.", errorPrefix, ipAddress);
			throw new InvalidParameterException(message);
		}
	}

	private static boolean missingAuthProtocol(SnmpV3SecurityLevel snmpV3SecurityLevel, SnmpV3Config snmpV3Parameters)
	{
		boolean missingAuth = false;

		// An auth protocol is required by both AUTH_NO_PRIV and AUTH_PRIV.
		if (SnmpV3SecurityLevel.AUTH_NO_PRIV.equals(snmpV3SecurityLevel) ||
			SnmpV3SecurityLevel.AUTH_PRIV.equals(snmpV3SecurityLevel))
		{
			SnmpV3Authentication protocol = SnmpV3Authentication.lookup(snmpV3Parameters.getAuthProtocol());

			// NONE counts as missing, the same as an unrecognised protocol name.
			if ((protocol == null) || (protocol.equals(SnmpV3Authentication.NONE)))
			{
				missingAuth = true;
			}
		}

		return missingAuth;
	}

	private static boolean missingPrivacyProtocol(SnmpV3SecurityLevel snmpV3SecurityLevel, SnmpV3Config snmpV3Parameters)
	{
		boolean missingPriv = false;

		// A privacy protocol is required only by AUTH_PRIV.
		if (SnmpV3SecurityLevel.AUTH_PRIV.equals(snmpV3SecurityLevel))
		{
			SnmpV3Privacy protocol = SnmpV3Privacy.lookup(snmpV3Parameters.getPrivacyProtocol());

			if ((protocol == null) || (protocol.equals(SnmpV3Privacy.NONE)))
			{
				missingPriv = true;
			}
		}

		return missingPriv;
	}

	/**
	 * A blank password is rejected before the length test. The length is measured untrimmed, so
	 * surrounding spaces count toward the 8.
	 */
	private static void validatePassword(String label, String password)
	{
		// Password messages carry only the label, with no session prefix. For example, "   " fails
		// as not provided, and "abc" has length 3, which is below 8, so it fails the length test.
		if ((password == null) || password.trim().isEmpty())
		{
			String message = String.format("%s not provided.", label);
			throw new InvalidParameterException(message);
		}
		else if (password.length() < PASSWORD_MIN_LEN)
		{
			String message = String.format("%s must be at least %d characters in length.", label, PASSWORD_MIN_LEN);
			throw new InvalidParameterException(message);
		}
	}
}
