package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Exports static methods which use snmp to make queries to devices.
 */
public class SnmpClient {

    // Constants
    public final static String sysDescrOid = "1.3.6.1.2.1.1.1.0";
    /**
     * Scalar instances end in .0 and are read with a plain get.
     */
    public final static String sysObjectIdOid = "1.3.6.1.2.1.1.2.0";
    public final static String sysNameOid = "1.3.6.1.2.1.1.5.0";
    /**
     * A table column without an instance suffix, so a getNext from it lands on the first interface
     * row.
     */
    public static final String ifPhysAddressOid = "1.3.6.1.2.1.2.2.1.6";
    public static final String noSuchObject = "noSuchObject";

    /**
     * isAnEnterpriseOid matches this with contains, not as a leading prefix.
     */
    public static final String ENTERPRISE_OID_PREFIX = "1.3.6.1.4.1"; // Parent of the tier OIDs below

    public static final String GEIST_OID = "1.3.6.1.4.1.21239";
    public static final String ITW_OID = "1.3.6.1.4.1.17373";
    public static final String OPENGATE_OID = "1.3.6.1.4.1.29414";

    /**
     * getEnvironetGeistTierOid stops at the first match, so earlier entries win when a device has
     * several.
     */
    public static final String[] ENVIRONET_GEIST_TIER_OIDS = { GEIST_OID, ITW_OID, OPENGATE_OID };

    /**
     * A getNext from this prefix returns the first object the agent exposes, and a table retrieval
     * from it covers the whole tree.
     */
    private static final String BASE_OID = "1.3";

    /**
     * Checks if a device responds to Snmp.
     *
     *
     * @param ipAddress
     *                    the ip Address of the device to check.
     * @param snmpConfig
     *                    the snmp configuration to connect with.
     * @param timeout
     *                    the timout to wait for the socket to return. 0 for blocking operation.
     *
     * @return true if the device responds to Snmp, false if it fails to be authenticated or does not respond.
     */
    public static boolean isSnmpReachable(String ipAddress, SnmpConfig snmpConfig, int timeout) {
        boolean isSnmpResponding = false;
        try {
            // Any failure, including the unchecked InvalidParameterException for a missing config
            // or version, ends in false.
            SnmpVarBindList response = getOid(ipAddress, snmpConfig, BASE_OID, true, timeout);
            if (response.size() > 0 && response.getOidAt(0) != null) {
                isSnmpResponding = true;
            }
        } catch (Exception e) {
            // Do nothing. Function will return the default false.
        }

        return isSnmpResponding;
    }

    // Getters

    /**
     * Gets the remote data at the specified Obj Identifier and returns the response as a string. This will handle all the snmp version-specific configurations and logic, allowing the calling function to remain snmp-version-agnostic.
     * 
     *
     * @param ipAddress
     *                    the ip address of the remote host
     * @param snmpConfig
     *                    the snmp configuration to connect with.
     * @param oid
     *                    the object identifier of the remote resource.
     *
     * @return the string value of the retrieved OID, or null if nothing usable was returned.
     * @throws IOException
     *                           if communication with the remote host fails.
     * @throws SnmpGetException
     *                           if the Snmp get fails.
     */
    public static String getOidValue(String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {
        return getValue(ipAddress, snmpConfig, oid, false);
    }

    /**
     * Does a getNext, so the value belongs to the first OID after oid, not to oid itself.
     */
    public static String getNextOidValue(String deviceName, String ipAddress, SnmpConfig snmpConfig, String oid) throws IOException, SnmpGetException {
        return getValue(ipAddress, snmpConfig, oid, true);
    }

    private static String getValue(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next) throws IOException, SnmpGetException {
        String responseDataStr = null;

        // A timeout of 0 leaves the service's own socket timeout unchanged.
        SnmpVarBindList response = getOid(ipAddress, snmpConfig, oid, next, 0);
        if (response.size() > 0) {
            responseDataStr = response.getStringValueAt(0);
        }

        // When isAllException reports true, any value read above is dropped and null returned.
        if (response.isAllException()) {
            responseDataStr = null;
        }

        return responseDataStr;
    }

    /**
     * A getOid uses SNMP to retrieve data from a remote host device. The function handles all the SNMP version specific logic.
     *
     *
     * @param ipAddress
     *                           the IP address of the remote host device.
     * @param snmpConfig
     *                           the snmp configuration to connect with.
     * @param oid
     *                           the object identifer of the data to retrieve.
     * @param next
     *                           the boolean for whether the request should be a getNext, or just a get.
     * @param timeout
     *                           the timout to wait for the socket to return. 0 for blocking operation.
     *
     * @return the received variable bindings
     *
     * @throws IOException
     *                                 if communication fails or more than one value is received.
     * @throws SnmpGetException
     *                                 if the Snmp get fails.
     */
    private static SnmpVarBindList getOid(String ipAddress, SnmpConfig snmpConfig, String oid, boolean next, int timeout) throws IOException, SnmpGetException {
        // Make sure the objects necessary to query are valid and not null.
        if (snmpConfig == null) {
            // InvalidParameterException is unchecked, so it passes through callers that declare
            // only IOException and SnmpGetException.
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
        }

        // Get snmp version
        SnmpVersion snmpVersion = snmpConfig.getSnmpVersion();
        if (snmpVersion == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
        }

        // Response of snmp requests
        SnmpVarBindList response;

        // Pulling out port for logging
        int port = snmpConfig.getPort();

        // Make snmp connection; will be closed in finally block.
        SnmpService comInterface = SnmpServiceManager.make(ipAddress, snmpConfig);
        // The connection is closed even when the query throws; a close failure is only printed, so
        // it never hides the query's result or exception.
        try {
            // If the timeout is set, set the socket timeout on the comInterface.
            if (timeout > 0) {
                comInterface.setSocketTimeout(timeout);
            }

            // Perform query: either getNext or get.
            if (next) {
                response = comInterface.getNextMIBEntry(oid);
            } else {
                response = comInterface.getMIBEntry(oid);
            }
        } finally {
            // Close snmp connection
            try {
                comInterface.closeConnection();
            } catch (IOException e) {
                // Don't care about error at this point. Just logging to info.
                String mess = String.format("Error closing snmp connection to %s (port %d): %s", ipAddress, port, e.getMessage());
                System.out.println(mess);
            }
        }

        // Checked after the connection is closed; callers read index 0 only, so more than one
        // binding is an IOException.
        if (response.size() > 1) {
            String host = String.format("%s:%d", ipAddress, port);
            String mess = String.format("More than one value received for Snmp read of '%s' on %s", oid, host);
            throw new IOException(mess);
        }

        return response;
    }

    /**
     * Checks whether the device at the IP address exposes the Geist enterprise OID.
     *
     * 
     * @param ipAddress
     *                    the IP address of the device to query.
     * @param snmpConfig
     *                    the snmp configuration to connect with.
     * @param timeout
     *                    the timout to wait for the socket to return. 0 for blocking operation.
     * @return true if the device has the Geist enterprise OID.
     *
     * @throws IOException
     * @throws SnmpGetException
     */
    public static boolean isGeistHardware(String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {
        return hasEnterpriseOid(GEIST_OID, ipAddress, snmpConfig, timeout);
    }

    /**
     * Gets the Mac address of the device at the IP address. Uses Snmp
     *
     *
     * @param ipAddress
     *                    the IP address of the device to query.
     * @param snmpConfig
     *                    the snmp configuration to connect with.
     * @param timeout
     *                    the timout to wait for the socket to return. 0 for blocking operation.
     *
     * @return the remotely retrieved mac address
     *
     * @throws IOException
     * @throws SnmpGetException
     */
    public static String getMacAddress(String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {
        // Up to five getNext steps, each resuming from the OID just returned, so rows whose value
        // is null or shorter than 12 characters are skipped; null comes back if none qualifies or
        // the walk leaves the column.
        int maxAttempts = 5;
        String macAddress = null;
        String startingOid = ifPhysAddressOid;
        for (int i = 0; i < maxAttempts; i++) {
            // Do Get-Next
            SnmpVarBindList response = getOid(ipAddress, snmpConfig, startingOid, true, timeout);
            // Short-circuiting guarantees getOidAt(0) is read only when a binding exists.
            if (response.size() > 0 && !response.isAllException() && response.getOidAt(0).startsWith(ifPhysAddressOid)) {
                String returnedValue = response.getStringValueAt(0);
                if (returnedValue != null && returnedValue.length() >= 12) {
                    macAddress = returnedValue;
                    break;
                }
                // Continue from the interface just returned
                startingOid = response.getOidAt(0);
            } else {
                // No match for mac address returned. Break from loop
                break;
            }
        }

        return macAddress;
    }



    /**
     * Finds the first tier-specific enterprise OID that the device exposes.
     *
     * @param ipAddress
     *                    IP address of the device to query.
     * @param snmpConfig
     *                    the snmp configuration to connect with.
     * @param timeout
     *                    the timout to wait for the socket to return. 0 for blocking operation.
     *
     * @return the matching tier OID, or null if none matches
     */
    public static String getEnvironetGeistTierOid(String ipAddress, SnmpConfig snmpConfig, int timeout) {
        // A failure on one OID counts as no match and the loop goes on; null comes back if none
        // matches.
        String matchingOid = null;
        for (String geistTierOid : ENVIRONET_GEIST_TIER_OIDS) {
            boolean hasEnterpriseOid = false;
            try {
                hasEnterpriseOid = hasEnterpriseOid(geistTierOid, ipAddress, snmpConfig, timeout);
            } catch (Exception e) {
                // Treat a failure as no match and try the next OID
            }

            if (hasEnterpriseOid) {
                matchingOid = geistTierOid;
                break;
            }
        }
        return matchingOid;
    }

    /**
     * Checks whether the remote host matches a Tier-specific enterprise OID
     *
     * @param enterpriseOid
     *                          the oid for a Tier to check if matching
     * @param ipAddress
     *                          the ip address of the device to query.
     * @param snmpConfig
     *                          the snmp configuration to connect with.
     * @param timeout
     *                          the timout to wait for the socket to return. 0 for blocking operation.
     *
     * @return true if the remoteHost has the enterprise Oid, returns false if it does not
     *
     * @throws IOException
     * @throws SnmpGetException
     */
    private static boolean hasEnterpriseOid(String enterpriseOid, String ipAddress, SnmpConfig snmpConfig, int timeout) throws IOException, SnmpGetException {
        boolean hasEnterpriseOid = false;

        SnmpVarBindList response = getOid(ipAddress, snmpConfig, enterpriseOid, true, timeout);
        // A getNext from 1.3.6.1.4.1.21239 that returns 1.3.6.1.4.1.21239.2.1.0 counts as a match;
        // a return from another subtree does not.
        if (response.size() > 0 && !response.isAllException() && response.getOidAt(0).startsWith(enterpriseOid)) {
            hasEnterpriseOid = true;
        }

        return hasEnterpriseOid;
    }

    public static boolean isAnEnterpriseOid(String oid) {
        boolean hasEnterpise = false;

        if (oid != null) {
            // A null OID gives false; otherwise the prefix may appear anywhere in the string.
            hasEnterpise = oid.contains(ENTERPRISE_OID_PREFIX);
        }

        return hasEnterpise;
    }

    /**
     * Checks to see if the exception or any of it's causes were caused by an SnmpException
     *
     * @param ex
     *               the exception to check.
     * @return true if the exception was caused by an SnmpException, false otherwise.
     */
    public static boolean isSnmpCaused(Exception ex) {
        boolean isSnmp = false;
        // Walk through cause list until an SnmpException is found
        Throwable currentException = ex;
        // Checks ex itself first, then each cause in turn; a null ex gives false.
        while (currentException != null) {
            if (currentException instanceof SnmpException) {
                isSnmp = true;
                break;
            }
            currentException = currentException.getCause();
        }
        return isSnmp;
    }

    public static Map<String, String> getOidMap(String ipAddress, SnmpConfig snmpConfig) {
        Map<String, String> oidMap = null;

        // Fail fast on invalid ip addresses
        if (!NetworkUtils.ipAddressIsValid(ipAddress)) {
            throw new InvalidParameterException(MessageKeys.IP_INVALID_ADDRESS, ipAddress);
        }

        // Try to comm with remote device
        SnmpService comInterface = null;
        try {
            // Get the map of oids -> values
            comInterface = SnmpServiceManager.make(ipAddress, snmpConfig);
            SnmpVarBindList snmpList = comInterface.retrieveMIBTable(BASE_OID);

            // If the retrieval succeeded...
            if (snmpList != null) {
                // Populate the map
                oidMap = new HashMap<>();
                for (int i = 0; i < snmpList.size(); i++) {
                    // Keys are normalized first, so two OIDs that normalize alike keep the value
                    // of the later one.
                    oidMap.put(CommonUtils.normalizeOid(snmpList.getOidAt(i)), snmpList.getStringValueAt(i));
                }
            }
        } catch (SnmpGetTimeoutException e) {
            throw new InvalidParameterException(MessageKeys.SNMP_NO_RESPONSE, e);
        } catch (SnmpGetException | IOException e) {
            throw new InvalidParameterException(MessageKeys.SNMP_FAILED_WALK, e, ipAddress);
        } finally {
            // Make sure comInterface closes
            if (comInterface != null) {
                try {
                    // A close failure is ignored so it cannot replace the result or the exception
                    // from the walk.
                    comInterface.closeConnection();
                } catch (IOException e) {
                    // Ignore close failures
                }
            }
        }

        return oidMap;
    }
}
