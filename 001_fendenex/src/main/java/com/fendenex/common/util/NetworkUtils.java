/*
 * Validates and converts MAC and IP address strings, picks the host's active network interfaces
 * and their first IPv4 or IPv6 address, computes the 16-bit Internet checksum and checks URL
 * syntax. The per-interface address lookups drive both the IPv4/IPv6 support checks and the
 * interface filtering. The same lookups supply the IPv6 zone suffix that is added to unscoped
 * addresses. All methods are static and keep no state apart from the compiled MAC pattern.
 */
package com.fendenex.common.util;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/*
 * Network utility functions.
 *
 */

public class NetworkUtils {
    public static final int MAC_ADDR_BYTE_LEN = 6;

    /**
     * Each of the first five hex pairs must be followed by ':' or '-', but the regex alone lets
     * the two separators mix, so a further check is needed.
     */
    private static Pattern macAddressPattern = Pattern.compile("^([a-fA-F0-9]{2}[:-]){5}[a-fA-F0-9]{2}$");

    public static boolean macAddressIsValid(String macAddress) {
        boolean valid;
        valid = macAddressPattern.matcher(macAddress).find();
        if (valid) {
            // check for dash and colon being mixed
            int macDashCount = new StringTokenizer(" " + macAddress + " ", "-").countTokens() - 1;
            int macColonCount = new StringTokenizer(" " + macAddress + " ", ":").countTokens() - 1;
            if (macDashCount > 0 && macColonCount > 0) { // if both - and : found, then we're not valid
                valid = false;
            }
        }

        return valid;
    }

    public static boolean ipAddressIsValid(String ipAddress) {
        boolean isValid = false;

        try {
            if (ipAddress != null && !ipAddress.trim().isEmpty()) {
                // getByName also resolves host names, so a resolvable name such as "localhost"
                // counts as valid and the call may do a DNS lookup.
                InetAddress.getByName(ipAddress);
                isValid = true;
            }
        } catch (UnknownHostException e) {
            isValid = false;
        }

        return isValid;
    }

    public static boolean ipAddressIsV6(String ipAddress) {
        boolean isV6 = false;

        try {
            if (ipAddress != null && !ipAddress.trim().isEmpty()) {
                InetAddress ia = InetAddress.getByName(ipAddress);
                isV6 = ia instanceof Inet6Address;
            }
        } catch (UnknownHostException e) {
            isV6 = false;
        }

        return isV6;
    }

    public static byte[] getMacAddressBytes(String macAddressString) {
        if (macAddressString == null) {
            throw new InvalidParameterException("Cannot convert MAC address to bytes, address is null");
        }
        if (!macAddressIsValid(macAddressString)) {
            throw new InvalidParameterException(String.format("MAC address '%s' is not in 12:34:56:78:90:ab format", macAddressString));
        }
        // Dashes become colons so that both accepted forms split into the same six hex pairs.
        String[] macBytes = macAddressString.replace("-", ":").split(":");
        byte macByteArray[] = new byte[MAC_ADDR_BYTE_LEN];
        for (int i = 0; i < MAC_ADDR_BYTE_LEN; i++) {
            Integer macByteValue = Integer.parseInt(macBytes[i], 16);
            // Pairs above 7f wrap into negative bytes but keep the same bits; for example "ab"
            // parses to 171 and is stored as -85.
            macByteArray[i] = macByteValue.byteValue();
        }
        return macByteArray;
    }

    public static String getMacAddressString(byte[] macAddressBytes) {
        if (macAddressBytes == null) {
            throw new InvalidParameterException("Cannot convert MAC address to String, address is null");
        }
        if (macAddressBytes.length != MAC_ADDR_BYTE_LEN) {
            throw new InvalidParameterException(String.format("Cannot convert MAC address to String: address is not %d bytes, length is %d", MAC_ADDR_BYTE_LEN, macAddressBytes.length));
        }
        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddressBytes) {
            if (sb.length() > 0)
                sb.append(':');
            // Formatter prints a negative byte as its unsigned value, so -85 becomes "ab" and the
            // output always has two digits per byte, as in "12:34:56:78:90:ab".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * @brief Gets list of active IPv6 ethernet network interfaces
     * @return the list of active ethernet network interfaces
     */
    public static List<NetworkInterface> getActiveIPv6NetworkInterfaces() throws SocketException, IOException {
        return getActiveNetworkInterfaces(false, true);
    }

    /**
     * @brief Gets list of active IPv4 ethernet network interfaces
     * @return the list of active ethernet network interfaces
     */
    public static List<NetworkInterface> getActiveIPv4NetworkInterfaces() throws SocketException, IOException {
        return getActiveNetworkInterfaces(true, false);
    }

    private static List<NetworkInterface> getActiveNetworkInterfaces(boolean forIPv4, boolean forIPv6) throws
            SocketException, IOException {
        List<NetworkInterface> result = new ArrayList<NetworkInterface>();

        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

        if (ifaces != null) {
            for (NetworkInterface nwi : Collections.list(ifaces)) {
                // Only interfaces that are up and are not loopback, point-to-point or virtual
                // sub-interfaces qualify, and then only if they carry an address of a requested
                // family.
                if (nwi.isUp() && !nwi.isLoopback() && !nwi.isPointToPoint() && !nwi.isVirtual()) {
                    if ((forIPv4 && supportsIPv4(nwi)) || (forIPv6 && supportsIPv6(nwi))) {
                        result.add(nwi);
                    }
                }
            }
        }

        return result;
    }


    public static NetworkInterface getNetworkInterface(InetAddress host) throws SocketException {
        return NetworkInterface.getByInetAddress(host);
    }


    public static NetworkInterface getNetworkInterface() throws UnknownHostException, SocketException {
        return getNetworkInterface(InetAddress.getLocalHost());
    }

    public static boolean isLocalIpAddress(InetAddress hostNameOrAddress) {
        if (hostNameOrAddress == null) {
            return false;
        }

        if (hostNameOrAddress.isAnyLocalAddress()) {
            return true;
        }

        if (hostNameOrAddress.isLoopbackAddress()) {
            return true;
        }

        try {
            // Any other address is local only if some interface on this host has it bound.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(hostNameOrAddress);
            if (networkInterface != null) {
                return true;
            }
        } catch (SocketException e) {
            return false;
        }

        return false;
    }

    /**
     * @brief Calculates the (Internet) checksum
     *
     * @param bytes the array of bytes to checksum
     * @return the checksum
     */

    public static long calculateChecksum(byte[] bytes)
    {

        int length = bytes.length;
        int i = 0;
        long sum = 0;
        long data;

        // Handle all pairs
        while(length > 1) {
            // Two bytes form one big-endian 16-bit word, and the masks undo sign extension; for
            // example 0x45, 0x00 gives 0x4500.
            data = (((bytes[i++]<<8) & 0xFF00) | ((bytes[i++]) & 0xFF));
            sum += data;
            // 1's complement carry bit correction in 16-bits
            if((sum & ~0xFFFFL) > 0)
            {
                // The sum is kept at or below 0xFFFF before each addition, so it can exceed 16
                // bits by at most one carry, and folding that carry back adds exactly 1; for
                // example 0xFFFF + 0x0001 gives 0x10000, which folds to 0x0001.
                sum = (sum & 0xFFFF) + 1;
            }

            length -= 2;
        }

        // Take care of left over byte
        if(length > 0)
        {
            // An odd trailing byte is treated as the high half of a word padded with zero, so
            // {0x01} adds 0x0100.
            sum += (bytes[i++]<<8 & 0xFF00);
            if((sum & ~0xFFFFL) > 0)
            {
                sum = (sum & 0xFFFF) + 1;
            }
        }

        // The result is the ones' complement of the folded sum; for {0x45, 0x00, 0x00, 0x1c} the
        // sum is 0x451c and the result 0xbae3, and an empty array gives 0xffff.
        sum = ~sum & 0xFFFF;
        return sum;
    }


    /**
     * Looks only at the interface bound to the local host's address, not at every interface.
     */
    public static boolean supportsIPv6() {
        try {
            return getLocalIPv6Address() != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean supportsIPv6(NetworkInterface e) {
        try {
            return getLocalIPv6Address(e) != null;
        } catch (IOException ex) {
            return false;
        }

    }

    public static boolean supportsIPv4() {
        try {
            return getLocalIPv4Address() != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean supportsIPv4(NetworkInterface e) {
        try {
            return getLocalIPv4Address(e) != null;
        } catch (IOException ex) {
            return false;
        }
    }


    public static String addZoneIdForNetworkInterface(String ipAddress, NetworkInterface networkInterface) throws IOException {
        String result = ipAddress;
        InetAddress hostAddress = InetAddress.getByName(ipAddress);
        if (hostAddress instanceof Inet6Address) {
            Inet6Address addr = (Inet6Address)hostAddress;
            // A zone is added only when the address is IPv6 and has no scope yet; IPv4 addresses
            // and host names that resolve to IPv4 are returned as given.
            if (addr.getScopedInterface() == null) {
                Inet6Address tempZoneLocalAddress = getLocalIPv6Address(networkInterface);
                if (tempZoneLocalAddress != null) {
                    if (tempZoneLocalAddress.getScopedInterface() != null) {
                        // The scope id of the interface's first IPv6 address is appended, so
                        // "fe80::1" becomes "fe80::1%2" when that address has scope id 2.
                        result = result + "%" + tempZoneLocalAddress.getScopeId();
                    }
                }
            }
        }
        return result;
    }

    public static String addZoneIdForPrimaryNetworkInterface(String ipAddress) throws IOException {

        String result = ipAddress;
        // Same as the method above, except the zone comes from the interface that holds the local
        // host's address.
        InetAddress hostAddress = InetAddress.getByName(ipAddress);
        if (hostAddress instanceof Inet6Address) {
            Inet6Address addr = (Inet6Address)hostAddress;
            if (addr.getScopedInterface() == null) {
                Inet6Address tempZoneLocalAddress = getLocalIPv6Address();
                if (tempZoneLocalAddress != null) {
                    if (tempZoneLocalAddress.getScopedInterface() != null) {
                        result = result + "%" + tempZoneLocalAddress.getScopeId();
                    }
                }
            }

        }
        return result;
    }


    private static Inet6Address getLocalIPv6Address() throws IOException
    {

        // getNetworkInterface may give null when no interface holds the local host address, which
        // is then passed on as "no address".
        NetworkInterface nwi = getNetworkInterface();
        return nwi == null ? null : getLocalIPv6Address(nwi);
    }

    private static Inet6Address getLocalIPv6Address(NetworkInterface nwi) throws IOException
    {

        Inet6Address result = null;

        Enumeration<InetAddress> iadresses = nwi.getInetAddresses();

        while(iadresses.hasMoreElements()) {
            InetAddress addr = iadresses.nextElement();
            // Only the first IPv6 address in the interface's enumeration order is used, whether it
            // is link-local or global.
            if (addr instanceof Inet6Address) {
                result = (Inet6Address)addr;
                break;
            }
        }

        return result;
    }

    private static Inet4Address getLocalIPv4Address() throws IOException
    {

        NetworkInterface nwi = getNetworkInterface();
        return nwi == null ? null : getLocalIPv4Address(nwi);
    }

    private static Inet4Address getLocalIPv4Address(NetworkInterface nwi) throws IOException
    {

        Inet4Address result = null;

        Enumeration<InetAddress> iadresses = nwi.getInetAddresses();

        while(iadresses.hasMoreElements()) {
            InetAddress addr = iadresses.nextElement();
            if (addr instanceof Inet4Address) {
                result = (Inet4Address)addr;
                break;
            }
        }

        return result;
    }


    /**
     * @brief Mac Address must be in the form AA:BB:CC:DD:EE:FF to be successful.
     * Converts a Mac address to the correct ethernet (IPv6) address
     * @param macAddress the mac address.
     * @return the ethernet (IPv6) address.
     */
    public static String getIPv6FromMacAddress(String macAddress) {
        String result = null;

        if (macAddress != null) {
            String[] macAddressParts = macAddress.split(":");

            String start = "fe80::";
            // Flipping bit 0x02 of the first byte and inserting ff:fe between the two halves of
            // the MAC builds the modified EUI-64 link-local address; "12:34:56:78:90:ab" gives
            // "fe80::1034:56ff:fe78:90ab". Only colon-separated input splits into the six parts
            // this needs.
            String firstOctetDecimal = Integer.toHexString(Integer.parseInt(macAddressParts[0], 16) ^ 0x02);
            String latterHalf = macAddressParts[1] +
                    ":" +
                    macAddressParts[2] +
                    "ff:fe" +
                    macAddressParts[3] +
                    ":" +
                    macAddressParts[4] +
                    macAddressParts[5];
            result = start + firstOctetDecimal + latterHalf;
        }

        return result;
    }

    public static boolean isValidURL(String url) {
        boolean isValid = false;

        try {
            if (url != null && !url.trim().isEmpty()) {
                // The URL constructor checks the syntax and requires a protocol with a known
                // handler; it does not connect.
                new URL(url);
                isValid = true;
            }
        } catch (MalformedURLException e) {

        }
        return isValid;
    }
}
