/*
 * Static helpers that read a single OID from a device with an SNMP GET or GET-NEXT, and use those
 * reads to test reachability, fetch values, look for enterprise subtrees and find a MAC address.
 * Every read goes through getOid, which checks the config, opens a session through
 * SnmpServiceManager, optionally sets a socket timeout, closes the session in a finally block, and
 * rejects replies with more than one binding. Callers then inspect the first binding's OID and
 * value.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpConfig;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.IOException;

public class SnmpClient
{
	public static final String sysDescrOid = "1.3.6.1.2.1.1.1.0";
	public static final String sysObjectIdOid = "1.3.6.1.2.1.1.2.0";
	public static final String sysNameOid = "1.3.6.1.2.1.1.5.0";

	public static final String ifPhysAddressOid = "1.3.6.1.2.1.2.2.1.6";

	public static final String noSuchObject = "noSuchObject";

	public static final String ENTERPRISE_OID_PREFIX = "1.3.6.1.4.1";

	public static final String GEIST_OID = "1.3.6.1.4.1.21239";
	public static final String ITW_OID = "1.3.6.1.4.1.17373";
	public static final String OPENGATE_OID = "1.3.6.1.4.1.29414";

	public static final String[] ENVIRONET_GEIST_TIER_OIDS = new String[] {GEIST_OID, ITW_OID, OPENGATE_OID};

	/**
	 * A GET-NEXT from the root prefix "1.3" returns the device's first object if it answers; any
	 * exception, including a timeout or bad config, is reported as unreachable.
	 */
	public static boolean isSnmpReachable(String deviceName, String ipAddress, SnmpConfig snmpConfig, int timeout)
	{
		boolean isReachable = false;

		try
		{
			SnmpVarBindList subTree = getOid(deviceName, ipAddress, snmpConfig, "1.3", true, timeout);

			if ((subTree.size() > 0) && (subTree.getOidAt(0) != null))
			{
				isReachable = true;
			}
		}
		catch (Exception ignore) {}

		return isReachable;
	}

	public static String getOidValue(String deviceName, String ipAddress, SnmpConfig snmpConfig, String oid)
		throws
			IOException,
			SnmpGetException
	{
		return getValue(deviceName, ipAddress, snmpConfig, oid, false);
	}

	public static String getNextOidValue(String deviceName, String ipAddress, SnmpConfig snmpConfig, String oid)
		throws
			IOException,
			SnmpGetException
	{
		return getValue(deviceName, ipAddress, snmpConfig, oid, true);
	}

	/**
	 * Passes a timeout of 0 so getOid leaves the session's own timeout unchanged. Returns null
	 * when the reply is empty or every binding is an exception, otherwise the first variable's
	 * text.
	 */
	private static String getValue(String deviceName, String ipAddress, SnmpConfig snmpConfig, String oid, boolean getNext)
		throws
			IOException,
			SnmpGetException
	{
		String oidValue = null;

		SnmpVarBindList subTree = getOid(deviceName, ipAddress, snmpConfig, oid, getNext, 0);

		if (subTree.size() > 0)
		{
			oidValue = subTree.getStringValueAt(0);
		}

		if (subTree.isAllException())
		{
			oidValue = null;
		}

		return oidValue;
	}

	private static SnmpVarBindList getOid(String deviceName, String ipAddress, SnmpConfig snmpConfig, String oid, boolean getNext, int socketTimeout)
		throws
			IOException,
			SnmpGetException
	{
		// A null config or an unrecognised version string fails before any session is opened.
		if (snmpConfig == null)
		{
			String message = String.format("snmp read of %s failed: device snmp config not set", deviceName);
			throw new InvalidParameterException(message);
		}

		SnmpVersion snmpVersion = SnmpVersion.lookup(snmpConfig.getSnmpVersion());
		if (snmpVersion == null)
		{
			String message = String.format("snmp read of %s failed: unknown snmp version: %s",
					deviceName, snmpConfig.getSnmpVersion());

			throw new InvalidParameterException(message);
		}

		int port = snmpConfig.getPort();
		SnmpService session = SnmpServiceManager.make(ipAddress, snmpConfig);

		SnmpVarBindList oidList = null;

		try
		{
			// Only positive values override the session timeout; 0 keeps whatever
			// SnmpServiceManager configured.
			if (socketTimeout > 0)
			{
				session.setSocketTimeout(socketTimeout);
			}

			if (getNext)
			{
				oidList = session.getNextMIBEntry(oid);
			}
			else
			{
				oidList = session.getMIBEntry(oid);
			}
		}
		finally
		{
			// Close errors are printed rather than thrown, so they never replace an exception from
			// the read itself.
			try
			{
				session.closeConnection();
			}
			catch (IOException e)
			{
				System.out.println(
						String.format("Error closing snmp connection to %s (port %d): %s", ipAddress, port, e.getMessage()));
			}
		}

		// A single-OID read must return at most one binding; more raises IOException.
		if (oidList.size() > 1)
		{
			String hostPort = String.format("%s:%d", ipAddress, port);

			String message = String.format("More than one value received for Snmp read of '%s' on %s", oid, hostPort);

			throw new IOException(message);
		}

		return oidList;
	}

	public static boolean isGeistHardware(String deviceName, String ipAddress, SnmpConfig snmpConfig, int timeout)
		throws
			IOException,
			SnmpGetException
	{
		return hasEnterpriseOid(GEIST_OID, deviceName, ipAddress, snmpConfig, timeout);
	}

	/**
	 * Walks the ifPhysAddress column with GET-NEXT for up to five steps, and returns the first
	 * value of at least 12 characters. A shorter value moves the next request to the OID just
	 * returned; e.g. a short value at ifPhysAddressOid.1 makes the next request start from there
	 * and return the following row. Leaving the column, an empty reply or all-exception bindings
	 * ends the walk with null.
	 */
	public static String getMacAddress(String deviceName, String ipAddress, SnmpConfig snmpConfig, int timeout)
		throws
			IOException,
			SnmpGetException
	{
		String geistMacAddress = null;

		String oidMacAddress = ifPhysAddressOid;

		final int TRIES = 5;

		for (int i = 0; i < TRIES; i++)
		{
			SnmpVarBindList subTree = getOid(deviceName, ipAddress, snmpConfig, oidMacAddress, true, timeout);

			if ((subTree.size() > 0) && (!subTree.isAllException()) &&
					(subTree.getOidAt(0).startsWith(ifPhysAddressOid)))
			{
				String oidValue = subTree.getStringValueAt(0);
				if ((oidValue != null) && (oidValue.length() >= 12))
				{
					geistMacAddress = oidValue;
					break;
				}

				oidMacAddress = subTree.getOidAt(0);
			}
			else
			{
				break;
			}
		}

		return geistMacAddress;
	}

	/**
	 * Tries the constants in ENVIRONET_GEIST_TIER_OIDS in array order and returns the first that
	 * the device answers under. A lookup that throws counts as not found, and null means none
	 * matched.
	 */
	public static String getEnvironetGeistTierOid(String deviceName, String ipAddress, SnmpConfig snmpConfig, int timeout)
	{
		String geistDeviceOid = null;

		for (String geistOid: ENVIRONET_GEIST_TIER_OIDS)
		{
			boolean found = false;

			try
			{
				found = hasEnterpriseOid(geistOid, deviceName, ipAddress, snmpConfig, timeout);
			}
			catch (Exception ignore) {}

			if (found)
			{
				geistDeviceOid = geistOid;
				break;
			}
		}

		return geistDeviceOid;
	}

	/**
	 * A GET-NEXT on the prefix returns the next object in the device's tree; the device has the
	 * subtree only if that object's OID still starts with the prefix text.
	 */
	private static boolean hasEnterpriseOid(String geistOid, String deviceName, String ipAddress, SnmpConfig snmpConfig, int timeout)
		throws
			IOException,
			SnmpGetException
	{
		boolean geistHardware = false;

		SnmpVarBindList subTree = getOid(deviceName, ipAddress, snmpConfig, geistOid, true, timeout);

		if ((subTree.size() > 0) && (!subTree.isAllException()) &&
				(subTree.getOidAt(0).startsWith(geistOid)))
		{
			geistHardware = true;
		}

		return geistHardware;
	}

	public static boolean isAnEnterpriseOid(String oidStr)
	{
		boolean isGeistOid = false;

		if (oidStr != null)
		{
			// Matches the enterprise prefix anywhere in the string, not only at its start.
			isGeistOid = (oidStr.contains(SnmpClient.ENTERPRISE_OID_PREFIX));
		}

		return isGeistOid;
	}

	/**
	 * Walks the cause chain until an SnmpException is found or the chain ends.
	 */
	public static boolean isSnmpCaused(Exception exception)
	{
		boolean snmpCaused = false;

		Throwable t = exception;

		while (t != null)
		{
			if (t instanceof SnmpException)
			{
				snmpCaused = true;
				break;
			}
			t = t.getCause();
		}

		return snmpCaused;
	}
}
