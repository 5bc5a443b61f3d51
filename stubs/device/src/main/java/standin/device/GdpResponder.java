// Stand-in of a PDU's answers to the GDP discovery protocol, written for this project from the
// project's own packet layout (hardware/data/Gdp.java) and its sender (HardwareGdpDao): the far end
// of the discovery, info and configure requests.
package standin.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens on the PDU's address and the GDP port (UDP). A packet is 22 header bytes, big-endian:
 * destination MAC (6), source MAC (6), checksum (2, the internet checksum of the packet without
 * this field), version (1), operation (1: 1 discover, 2 ignore-discover, 3 info, 4 configure,
 * 5 ack), payload length (2), sequence identifier (4); then the payload, JSON. Packets with a bad
 * checksum, or for another unit (destination neither this PDU's MAC nor FF:FF:FF:FF:FF:FF), are
 * dropped.
 * <ul>
 * <li>discover: answered (to the sender) with an info packet, same sequence identifier, whose
 * payload tells the unit's model, version, serial number, label, host name, network settings, HTTP
 * ports and whether it is configurable (no administrator yet); unless the sender said
 * ignore-discover for that sequence identifier.</li>
 * <li>ignore-discover: this unit stops answering discoveries of that sequence identifier.</li>
 * <li>configure: the payload's network settings (dhcpOn, hostName, staticAddress, staticPrefix,
 * ip4GW) are taken into the unit's settings, answered with an ack whose payload is {"retCode":0}.
 * The stand-in keeps listening on its loopback address whatever address it is given.</li>
 * </ul>
 */
public class GdpResponder {

    public static final int PORT = 6687;
    private static final int HEADER = 22;
    private static final String BROADCAST = "FF:FF:FF:FF:FF:FF";

    private final Pdu pdu;
    private final int port;
    private final Set<String> ignored = new HashSet<>();
    private DatagramSocket socket;

    public GdpResponder(Pdu pdu, int port) {
        this.pdu = pdu;
        this.port = port;
    }

    public synchronized void start() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(pdu.getAddress(), port));
        Thread thread = new Thread(this::run, "gdp-" + pdu.getName());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    private void run() {
        byte[] buffer = new byte[1472];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                byte[] answer = answer(Arrays.copyOf(in.getData(), in.getLength()));
                if (answer != null) {
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println(pdu.getName() + ": GDP: " + e);
                }
            } catch (RuntimeException e) {
                System.err.println(pdu.getName() + ": GDP packet not understood: " + e);
            }
        }
    }

    /**
     * The answer to one packet, or null for none.
     */
    byte[] answer(byte[] packet) throws IOException {
        if (packet.length < HEADER || checksum(packet) != ByteBuffer.wrap(packet, 12, 2).getShort()) {
            return null;
        }
        String destination = mac(packet, 0);
        String source = mac(packet, 6);
        int operation = packet[15];
        int sequence = ByteBuffer.wrap(packet, 18, 4).getInt();
        String payload = new String(packet, HEADER, packet.length - HEADER, StandardCharsets.UTF_8);
        boolean mine = destination.equalsIgnoreCase(pdu.getMac());
        if (!mine && !destination.equalsIgnoreCase(BROADCAST)) {
            return null;
        }
        String session = source + "/" + sequence;
        switch (operation) {
            case 1:
                synchronized (ignored) {
                    if (ignored.contains(session)) {
                        return null;
                    }
                }
                return packet(source, 3, sequence, info());
            case 2:
                if (mine) {
                    synchronized (ignored) {
                        ignored.add(session);
                    }
                }
                return null;
            case 4:
                if (!mine) {
                    return null;
                }
                configure((ObjectNode) Pdu.JSON.readTree(payload));
                return packet(source, 5, sequence, "{\"retCode\":0}");
            default:
                return null;
        }
    }

    private String info() {
        synchronized (pdu) {
            ObjectNode state = pdu.state();
            JsonNode ethernet = state.at("/conf/network/ethernet");
            JsonNode address = ethernet.path("ipv4Addresses").path(0);
            ObjectNode info = Pdu.JSON.createObjectNode();
            info.put("model", state.at("/sys/model").asText());
            info.put("oem", state.at("/sys/oem").asText());
            info.put("version", state.at("/sys/version").asText());
            info.put("serialNumber", state.at("/sys/serialNumber").asText());
            info.put("label", state.at("/conf/system/label").asText());
            info.put("hostName", state.at("/conf/system/hostname").asText());
            boolean admin = pdu.adminExists();
            info.put("adminExists", admin);
            info.put("configurable", !admin);
            boolean dhcp = ethernet.path("dhcpOn").asBoolean();
            info.put("dhcpOn", dhcp);
            info.put(dhcp ? "dhcpAddress" : "staticAddress", address.path("address").asText());
            info.put(dhcp ? "dhcpPrefix" : "staticPrefix", address.path("prefix").asInt());
            info.put("ip4GW", ethernet.path("ip4GW").asText());
            info.put("httpPort", state.at("/conf/http/httpPort").asInt());
            info.put("httpsPort", state.at("/conf/http/httpsPort").asInt());
            return info.toString();
        }
    }

    private void configure(ObjectNode request) {
        synchronized (pdu) {
            ObjectNode ethernet = (ObjectNode) pdu.state().at("/conf/network/ethernet");
            ObjectNode address = (ObjectNode) ethernet.path("ipv4Addresses").path(0);
            if (request.hasNonNull("dhcpOn")) {
                ethernet.put("dhcpOn", request.get("dhcpOn").asBoolean());
            }
            if (request.hasNonNull("staticAddress")) {
                address.put("address", request.get("staticAddress").asText());
            }
            if (request.hasNonNull("staticPrefix")) {
                address.put("prefix", request.get("staticPrefix").asInt());
            }
            if (request.hasNonNull("ip4GW")) {
                ethernet.put("ip4GW", request.get("ip4GW").asText());
            }
            if (request.hasNonNull("hostName")) {
                ((ObjectNode) pdu.state().at("/conf/system")).put("hostname", request.get("hostName").asText());
            }
        }
    }

    private byte[] packet(String destination, int operation, int sequence, String payload) {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(HEADER + body.length);
        b.put(macBytes(destination)).put(macBytes(pdu.getMac())).putShort((short) 0).put((byte) 1)
                .put((byte) operation).putShort((short) body.length).putInt(sequence).put(body);
        byte[] packet = b.array();
        ByteBuffer.wrap(packet, 12, 2).putShort(checksum(packet));
        return packet;
    }

    /**
     * The internet checksum (one's complement sum of 16-bit big-endian words, inverted) of the
     * packet without its checksum field.
     */
    static short checksum(byte[] packet) {
        byte[] covered = new byte[packet.length - 2];
        System.arraycopy(packet, 0, covered, 0, 12);
        System.arraycopy(packet, 14, covered, 12, packet.length - 14);
        long sum = 0;
        for (int i = 0; i < covered.length; i += 2) {
            int word = (covered[i] & 0xFF) << 8 | (i + 1 < covered.length ? covered[i + 1] & 0xFF : 0);
            sum += word;
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) (~sum & 0xFFFF);
    }

    private static String mac(byte[] packet, int offset) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.append(i == 0 ? "" : ":").append(String.format("%02X", packet[offset + i] & 0xFF));
        }
        return s.toString();
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split("[:-]");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
