/*
 * Runs a UDP packet exchange with hardware units, carried in Gdp.Packet objects with JSON
 * payloads, to discover units, read one unit's info and push a configuration to it. runDiscovery
 * opens one multicast socket per active IPv6 interface, or one socket on the default interface for
 * IPv4. It runs discover-and-acknowledge rounds on each socket, merges the replies by MAC address
 * and closes the sockets whatever happens. requestInfo and sendConfigRequest open a fresh socket
 * for every attempt, send one packet, wait for one non-local datagram and retry up to ten times.
 * Every send goes to port 6687, and HardwareHelper turns payloads into and out of JSON.
 */
package com.fendenex.environet.evo.hardware.data;

import com.fendenex.common.util.NetworkUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpConfigureReply;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpConfigureRequest;
import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpInfoReply;
import com.fendenex.environet.evo.hardware.svc.GdpHardwareParams;
import com.fendenex.environet.evo.hardware.svc.HardwareException;
import com.fendenex.environet.evo.jaxrs.EvoIOException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

public class HardwareGdpDao {

    /**
     * Attempt limit for requestInfo and sendConfigRequest. Each attempt can wait the full 30 s
     * read timeout, so the worst case is 10 × 30 s = 300 s for requestInfo and 10 × (30 s + 5 s
     * pause) = 350 s for sendConfigRequest.
     */
    private static final int MAX_GDP_RETRIES_TO_PICK_CORRECT_NETWORK_INTERFACE = 10;
    /**
     * Read timeout set on every new socket; runDiscoveryOnSocket replaces it with
     * hwParams.getDuration().
     */
    private static final int DEFAULT_SO_TIMEOUT_MILLIS = 30000;
    /**
     * Pause in milliseconds after every configure attempt, including a successful one, so
     * sendConfigRequest never returns sooner than 5 s after it sends.
     */
    private static final long CONFIGURE_UDATE_WAIT = 5000L;
    /**
     * Setting (system property environet.gdp.loopback=true) for units on this host's loopback
     * addresses, such as a stand-in: their answers are taken instead of dropped as local, and the
     * sockets do not join the IPv6 all-nodes group, which a host without IPv6 multicast refuses.
     */
    private static final boolean LOOPBACK_UNITS = Boolean.getBoolean("environet.gdp.loopback");

    /**
     * Synchronized, so discoveries on one instance run one after another. Sockets are handled in
     * list order, and for each MAC address only the first reply is kept. Any exception, including
     * HardwareException from a payload-less reply, is logged and rethrown as HardwareException.
     * The result is never null: it is empty when no interface was found or nobody answered.
     */
    public synchronized List<GdpInfoReply> runDiscovery(GdpHardwareParams hwParams) {
        Map<String,GdpInfoReply> replies = new HashMap<>();
        List<MulticastSocket> sockets = new ArrayList<>();
        try {
            if (hwParams.isUseIPv6()) {
                // A null interface list gives an empty socket list, which leads to the warning
                // branch below.
                sockets.addAll(createSocketForEachNetworkInterface(NetworkUtils.getActiveIPv6NetworkInterfaces()));
            }
            else {
                // No interface is set on this socket, so the operating system picks the outgoing
                // interface.
                sockets.add(createSocketForPrimaryNetworkInterface());
            }

            if (!sockets.isEmpty()) {
                for (MulticastSocket s : sockets) {
                    NetworkInterface networkInterface = s.getNetworkInterface();

                    if (hwParams.isUseIPv6()) {
                        EvoLogger.info( String.format("Running GDP discovery on IPv6 network interface (%d): %s", networkInterface.getIndex(), networkInterface.getDisplayName()));
                    }
                    else  {
                        EvoLogger.info("Running GDP discovery on primary IPv4 network interface.");
                    }

                    List<GdpInfoReply> all = runDiscoveryOnSocket(hwParams, s);
                    if (all != null) {
                        for (GdpInfoReply reply : all) {
                            // The key is the packet's source MAC, stamped on by
                            // getGdpInfoReplyFromPacket. A unit heard on two interfaces is
                            // therefore kept once, with the reply from the earlier socket.
                            if (!replies.containsKey(reply.getMacAddress())) {
                                replies.put(reply.getMacAddress(), reply);
                            }
                        }
                    }
                }
            }
            else {
                if (hwParams.isUseIPv6()) {
                    EvoLogger.warning("No active IPv6 network interfaces found.");
                }
                else {
                    EvoLogger.warning("No primary IPv4 network interface found.");
                }
            }
        }
        catch (Exception e) {
            String error = "Unexpected error occurred while discovering hardware.";
            EvoLogger.severe(error, e);
            throw new HardwareException(error, e);
        }
        finally {
            // Closing in finally releases every socket even when a send, receive or decode throws.
            for (MulticastSocket s : sockets) {
                s.close();
            }
        }

        List<GdpInfoReply> uniqueReplies = new ArrayList<>();
        if (!replies.isEmpty()) {
            uniqueReplies.addAll(replies.values());
        }

        return uniqueReplies;
    }

    /**
     * Works in rounds. Each round sends a DISCOVER to every configured MAC, collects replies until
     * each listed MAC has answered or a read times out, then sends IGNORE_DISCOVER to every
     * sender. Rounds repeat while a round brings at least one new, non-null source. Example: with
     * the list [FF:FF:FF:FF:FF:FF], units A and B answering in round 1 set completeLoop, so round
     * 2 runs. If round 2 only times out or hears A and B again, the loop ends and returns the
     * replies of A and B.
     */
    private synchronized List<GdpInfoReply> runDiscoveryOnSocket(GdpHardwareParams hwParams, MulticastSocket s) throws SocketException, IOException {

        List<GdpInfoReply> replies = new ArrayList<>();
        List<String> sources = new ArrayList<>();

        boolean completeLoop = false;

        // Run a new loop if we encounter replies that have a non-null source.
        s.setSoTimeout(hwParams.getDuration());
        do {
            for (String ma : hwParams.getMacAddresses()) {

                // The source MAC is worked out again, and logged, for every packet.
                Gdp.Packet packet = getDiscoveryRequest( getSourceMacAddress(s), ma,  hwParams.getSeqIdentifier());

                if (hwParams.isUseIPv6()) {
                    // Only the first configured address is used for IPv6. Adding the zone id of
                    // this socket's interface ties a link-local or multicast address to that
                    // interface.
                    String ipAddress = NetworkUtils.addZoneIdForNetworkInterface(hwParams.getIpAddresses().get(0), s.getNetworkInterface());

                    sendRequest(packet, ipAddress, s);
                }
                else {
                    sendRequest(packet,  hwParams.getIpAddresses(), s);
                }
            }

            // Matching is exact string equality with the reply's source. A list entry that no unit
            // reports as its own source, such as a broadcast MAC, is never removed, so the inner
            // loop then ends only on a timeout.
            List<String> remainingGdpIds = new ArrayList<>(hwParams.getMacAddresses());
            completeLoop = false;

            List<String> receivedReplyDestinations = new ArrayList<>();
            do {
                DatagramPacket dpReceive = receivePacket(s,"discovery replies");
                if (dpReceive != null) {
                    byte[] bytes = getReceivePacketBytes(dpReceive);

                    Gdp.Packet replyPacket = Gdp.Packet.decode(bytes);

                    String source = replyPacket.getSource();

                    // A repeat is logged and its payload dropped, but it still reaches the
                    // acknowledgement list below. A null source is stored on its first arrival
                    // without setting completeLoop, and any later null source counts as a repeat.
                    if (sources.contains(source)) {
                        EvoLogger.warning(String.format("Received multiple replies from '%s'. Expected only one.",source));
                    } else {
                        if (source != null) {
                            completeLoop = true;
                        }

                        sources.add(source);
                        replies.add(getGdpInfoReplyFromPacket(replyPacket));
                    }

                    // Every reply, repeats included, is added here, so a unit that answers twice
                    // is acknowledged twice.
                    receivedReplyDestinations.add(source);
                    remainingGdpIds.remove(source);
                }
                else {
                    break;
                }
            } while (!remainingGdpIds.isEmpty());

            // Send discovery responses to all units that replied.
            if (!receivedReplyDestinations.isEmpty()) {
                // In IPv6 mode each sender gets one acknowledgement at an address derived from its
                // MAC. In IPv4 mode it gets one per broadcast address, for example three replies ×
                // two broadcast addresses = six sends.
                for (String dest : receivedReplyDestinations) {
                    if (hwParams.isUseIPv6()) {
                        sendDiscoveryResponse(dest, NetworkUtils.getIPv6FromMacAddress(dest), s, hwParams.getSeqIdentifier());
                    }
                    else {
                        for (String ip : hwParams.getIpAddresses()) {
                            sendDiscoveryResponse(dest, ip, s, hwParams.getSeqIdentifier());
                        }
                    }
                }
            }
        } while (completeLoop);

        return replies;
    }


    /**
     * Sends a CONFIGURE packet to one unit and returns the first parsed reply, or null after ten
     * empty attempts. Each attempt rebuilds the packet with a new random sequence id and opens a
     * new default-interface socket. The broadcast list must be non-empty even when useIPv6 is set
     * and the packet goes to the MAC-derived address instead; the check fails on the first
     * attempt. Marshalling, socket and send errors propagate and end the retries.
     */
    public GdpConfigureReply sendConfigRequest(String macAddress, List<String> broadcastIpAddresses, boolean useIPv6, GdpConfigureRequest configRequest) throws IOException, JAXBException {
        GdpConfigureReply configReply = null;
        for (int i=0; i<MAX_GDP_RETRIES_TO_PICK_CORRECT_NETWORK_INTERFACE; i++) {
            if (broadcastIpAddresses == null || broadcastIpAddresses.size() == 0) {
                throw new IOException("Can not send Configure request: no broadcast ip addresses defined");
            }

            MulticastSocket s = null;
            try {
                // Send configure request with the configuration settings to the unit.
                Gdp.Packet.Builder b = new Gdp.Packet.Builder();
                b.setOperation(Gdp.Operation.CONFIGURE);
                b.setDestination(macAddress);
                b.setSequenceIdentifier(new SecureRandom().nextInt());
                // The source is read directly from NetworkUtils.getNetworkInterface(), without the
                // fallbacks in getSourceMacAddress.
                b.setSource(NetworkUtils.getNetworkInterface().getHardwareAddress());
                String json = HardwareHelper.marshalDataToJson(configRequest, GdpConfigureRequest.class, null);
                // Removes CRLF and LF line breaks from the marshalled JSON, so "{\n  \"a\": 1\n}"
                // becomes "{  \"a\": 1}" and the payload is a single line.
                String cleaned = json.replaceAll("\\r\\n", "").replaceAll("\\n", "");
                b.setPayload(cleaned);
                Gdp.Packet configPacket = b.build();

                s = createSocketForPrimaryNetworkInterface();

                if (useIPv6) {
                    sendRequest(configPacket, NetworkUtils.getIPv6FromMacAddress(macAddress), s);
                }
                else {
                    sendRequest(configPacket, broadcastIpAddresses, s);
                }

                // Wait for a reply from the hw confirming that the config has
                // been processed.
                DatagramPacket dpReceive = receivePacket(s,"reply from configure request");
                // The first non-local datagram received counts as the reply; neither its source
                // nor its sequence id is compared with the request.
                if (dpReceive != null) {
                    byte[] bytes = getReceivePacketBytes(dpReceive);
                    Gdp.Packet replyPacket = Gdp.Packet.decode(bytes);
                    // unmarshalJson returns null when parsing fails, so a malformed reply leaves
                    // configReply null and the attempt is retried.
                    configReply = HardwareHelper.unmarshalJson(replyPacket.getPayLoad(), GdpConfigureReply.class, null);
                }
            } finally {
                if (s != null) {
                    s.close();
                }
            }

            // Pause after each configure attempt.
            try {
                Thread.sleep(CONFIGURE_UDATE_WAIT);
            } catch (Exception e) {
                throw new RuntimeException("Interrupted while waiting after hardware configure via GDP.");
            }

            if (configReply != null) {
                break;
            }

            EvoLogger.warning(String.format("Attempt %d of %d. Received null response for config request for mac address: %s",(i+1),MAX_GDP_RETRIES_TO_PICK_CORRECT_NETWORK_INTERFACE,macAddress));
        }
        return configReply;
    }

    /**
     * Sends a DISCOVER addressed to one MAC over every broadcast address and turns the first
     * non-local datagram into a GdpInfoReply. It retries with no pause up to ten times and returns
     * null if every attempt times out. A reply with an empty payload makes
     * getGdpInfoReplyFromPacket throw HardwareException, which ends the retries at once.
     */
    public GdpInfoReply requestInfo(String macAddress, List<String> broadcastIpAddresses) throws IOException, JAXBException {
        GdpInfoReply info = null;
        for (int i=0; i<MAX_GDP_RETRIES_TO_PICK_CORRECT_NETWORK_INTERFACE; i++) {
            MulticastSocket s = null;
            try {
                s = createSocketForPrimaryNetworkInterface();

                Gdp.Packet packet = getDiscoveryRequest(getSourceMacAddress(s), macAddress, new SecureRandom().nextInt());

                sendRequest(packet, broadcastIpAddresses, s);

                // Wait for the info reply from the hw.
                DatagramPacket dpReceive = receivePacket(s,"reply from info request");
                if (dpReceive != null) {
                    byte[] bytes = getReceivePacketBytes(dpReceive);
                    Gdp.Packet replyPacket = Gdp.Packet.decode(bytes);
                    info = getGdpInfoReplyFromPacket(replyPacket);
                }
            } finally {
                if (s != null) {
                    s.close();
                }
            }

            if (info != null) {
                break;
            }

            EvoLogger.warning(String.format("Attempt %d of %d. Received null response for info request for mac address: %s",(i+1),MAX_GDP_RETRIES_TO_PICK_CORRECT_NETWORK_INTERFACE,macAddress));
        }
        return info;
    }

    /**
     * Returns an empty list for a null input. Sockets are created in the interface list's order.
     */
    private List<MulticastSocket> createSocketForEachNetworkInterface(List<NetworkInterface> networkInterfaces) throws SocketException, IOException {
        List<MulticastSocket> sockets = new ArrayList<>();
        if (networkInterfaces != null) {
            for (NetworkInterface networkInterface : networkInterfaces) {
                sockets.add(createSocketForNetworkInterface(networkInterface));
            }
        }
        return sockets;
    }

    /**
     * The no-argument MulticastSocket binds to a free local port, which the units see as the
     * sender port. Broadcast is enabled for the IPv4 broadcast addresses, and the default 30 s
     * read timeout is set before any caller changes it.
     */
    private MulticastSocket createSocketForNetworkInterface(NetworkInterface networkInterface) throws SocketException, IOException {
        MulticastSocket s = new MulticastSocket();
        if (networkInterface != null) {
            s.setNetworkInterface(networkInterface);
        }
        s.setBroadcast(true);
        s.setSoTimeout(DEFAULT_SO_TIMEOUT_MILLIS);

        if (!LOOPBACK_UNITS) {
            InetAddress group = InetAddress.getByName("ff02::1");
            s.joinGroup(group);
        }
        return s;
    }

    private MulticastSocket createSocketForPrimaryNetworkInterface() throws SocketException, IOException {
        return createSocketForNetworkInterface(null);
    }

    private DatagramPacket receivePacket(MulticastSocket s, String logMessage) throws IOException {
        DatagramPacket packet = null;
        // Reads until one datagram passes the sender filter, or returns null on a read timeout;
        // other IOExceptions propagate. Each read uses a new 1472-byte buffer, and DatagramSocket
        // cuts off any longer datagram at that length. Every dropped local datagram starts a new
        // timeout wait.
        while (packet == null) {
            byte[] bytes = new byte[1472];
            try {
                DatagramPacket temp = new DatagramPacket(bytes, bytes.length);

                s.receive(temp);

                // Ignore packets sent from a local address (e.g. our own
                // multicast loopback).

                if (!NetworkUtils.isLocalIpAddress(temp.getAddress()) || (LOOPBACK_UNITS && temp.getAddress().isLoopbackAddress())) {
                    packet = temp;
                }
            } catch (SocketTimeoutException ste) {
                // this is OK, just timed out waiting for packets
                break;
            }
        }

        return packet;
    }

    // -------------------- Discovery --------------------

    /**
     * Builds a GDP discovery request packet.
     */
    private Gdp.Packet getDiscoveryRequest(String src, String dest, int seqNum) throws IOException {
        Gdp.Packet.Builder b = new Gdp.Packet.Builder();
        b.setSource(src);
        b.setDestination(dest);
        b.setSequenceIdentifier(seqNum);
        b.setOperation(Gdp.Operation.DISCOVER);
        return b.build();
    }

    /**
     * Tries three sources in order: the socket's interface, then
     * NetworkUtils.getNetworkInterface(), then the broadcast MAC FF:FF:FF:FF:FF:FF. Only a 6-byte
     * hardware address is accepted, so a null address or one of any other length moves on to the
     * next source.
     */
    private String getSourceMacAddress(MulticastSocket s) throws IOException {
        String sourceMac = null;

        String origin = "";
        byte[] macBytes = null;
        if (s != null && s.getNetworkInterface() != null) {
            try {
                macBytes = s.getNetworkInterface().getHardwareAddress();
            } catch (SocketException e) {
                // A socket whose interface was never set reports a placeholder interface, whose
                // hardware address can't be read (Java 9 and later); the local interface's is
                // taken below.
                macBytes = null;
            }
            origin = "socket";
        }
        // This also runs when the socket's interface was readable but gave no 6-byte address.
        if ((macBytes == null || macBytes.length != 6)) {
            NetworkInterface ni = NetworkUtils.getNetworkInterface();
            if (ni != null) {
                macBytes = ni.getHardwareAddress();
                origin = "local network interface";
            }
        }

        if (macBytes != null && macBytes.length == 6) {
            sourceMac = NetworkUtils.getMacAddressString(macBytes);
            EvoLogger.info(String.format("Gdp source mac is %s (from %s)", sourceMac, origin));
        }

        if (sourceMac == null) {
            // Last resort when neither interface gives a 6-byte address, and a warning is logged.
            sourceMac = "FF:FF:FF:FF:FF:FF";
            EvoLogger.warning(String.format("Unable to determine the local MAC address, defaulting gdp source MAC to: %s", sourceMac));
        }

        return sourceMac;
    }

    private void sendRequest(Gdp.Packet packet, List<String> broadcastAddresses, MulticastSocket s) throws IOException {
        for (String broadcast : broadcastAddresses) {
            sendRequest(packet, broadcast, s);
        }
    }

    /**
     * The target may be a host name or a literal address, and it is resolved on every send; a
     * resolution failure throws UnknownHostException, an IOException.
     */
    private void sendRequest(Gdp.Packet packet, String broadcast, MulticastSocket s) throws IOException {
        byte[] b = packet.getBytes();
        InetAddress address = InetAddress.getByName(broadcast);
        DatagramPacket dp = new DatagramPacket(b, b.length, address, 6687);

        s.send(dp);
    }

    /**
     * Acknowledges one reply by sending an IGNORE_DISCOVER packet that reuses the round's sequence
     * identifier.
     */
    private void sendDiscoveryResponse(String dest, String ipAddress, MulticastSocket s, Integer seqId) throws IOException {

        Gdp.Packet packet = getDiscoveryResponse(s, dest, seqId);

        DatagramPacket response = null;

        if (packet != null) {
            byte[] msg = packet.getBytes();
            InetAddress address = InetAddress.getByName(ipAddress);
            response = new DatagramPacket(msg, msg.length, address, 6687);
        }

        if (response != null) {
            s.send(response);
        }
    }


    /**
     * Copies only the received length, because the receive buffer is always 1472 bytes.
     */
    private byte[] getReceivePacketBytes(DatagramPacket datagramPacket) {
        byte[] bytes = Arrays.copyOfRange(datagramPacket.getData(),0,datagramPacket.getLength());
        return bytes;
    }

    /**
     * Unmarshals the JSON payload and overwrites the reply's macAddress with the packet source, so
     * deduplication keys come from the packet header. A null or blank payload throws
     * HardwareException.
     */
    private GdpInfoReply getGdpInfoReplyFromPacket(Gdp.Packet gdpPacket) {
        String json = gdpPacket.getPayLoad();
        if (json != null && !json.trim().isEmpty()) {
            try {
                GdpInfoReply reply = HardwareHelper.unmarshalJson(json, GdpInfoReply.class, null);
                reply.setMacAddress(gdpPacket.getSource());
                return reply;
            } catch (JAXBException e) {
                String error = String.format("Error unmarshalling (json) reply payload from %s :  %s ", gdpPacket.getSource(), e.getMessage() + "");
                EvoLogger.severe(error, e);
                throw new EvoIOException(error);
            }
        }
        else {
            String msg = String.format("Reply from '%s' has no payload.", gdpPacket.getSource());
            throw new HardwareException(msg);
        }
    }

    /**
     * The source MAC is resolved with the same fallbacks as discovery requests.
     */
    private Gdp.Packet getDiscoveryResponse(MulticastSocket s, String dest, int seqId) throws IOException {
        Gdp.Packet.Builder b = new Gdp.Packet.Builder();
        b.setSource(getSourceMacAddress(s));
        b.setDestination(dest);
        b.setSequenceIdentifier(seqId);
        b.setOperation(Gdp.Operation.IGNORE_DISCOVER);

        return b.build();
    }
}
