/*
 * Checks Gdp.Packet, which is built with its builder, written out by getBytes and read back by
 * decode. Encoding and decoding must agree on every field and the checksum. decode refuses packets
 * whose bytes changed or that are too short.
 */
package com.fendenex.environet.evo.hardware.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GDP packet layout that discovery (D3) and the configure request rest on: a packet decodes to
 * what was encoded, and one whose bytes changed on the way is refused by its checksum.
 */
class GdpTest {

    @BeforeAll
    static void locale() {
        System.setProperty("environet.locale.dir", "src/main/locale");
    }

    /**
     * The same packet each time, so tests can change a fresh copy of its bytes.
     */
    private static Gdp.Packet packet() {
        return new Gdp.Packet.Builder().setSource("00:19:85:00:00:02").setDestination(Gdp.GDP_BROADCAST_ADDRESS)
                .setSequenceIdentifier(0x01020304).setOperation(Gdp.Operation.INFO).setPayload("{\"model\":\"I-03\"}")
                .build();
    }

    @Test
    void aPacketDecodesToWhatWasEncoded() {
        Gdp.Packet sent = packet();
        byte[] bytes = sent.getBytes();
        // A 22-byte header followed by the 16-byte payload: that JSON text is 16 ASCII characters.
        assertEquals(22 + 16, bytes.length);
        Gdp.Packet received = Gdp.Packet.decode(bytes);
        assertEquals("00:19:85:00:00:02", received.getSource());
        // The broadcast address comes back in lower case.
        assertEquals("ff:ff:ff:ff:ff:ff", received.getDestination());
        assertEquals(Gdp.Operation.INFO, received.getOperation());
        assertEquals(0x01020304, received.getSeqIdentifier());
        assertEquals(16, received.getLength());
        assertEquals("{\"model\":\"I-03\"}", received.getPayLoad());
        assertEquals(sent.getCksum(), received.getCksum());
    }

    @Test
    void aChangedOrShortPacketIsRefused() {
        byte[] bytes = packet().getBytes();
        // The second-to-last byte lies inside the payload, so only the checksum can reveal the
        // change.
        bytes[bytes.length - 2] ^= 0x01; // a payload byte changed on the way
        assertThrows(InvalidParameterException.class, () -> Gdp.Packet.decode(bytes));
        byte[] checksumChanged = packet().getBytes();
        // Changing a header byte is refused too.
        checksumChanged[13] ^= 0x01;
        assertThrows(InvalidParameterException.class, () -> Gdp.Packet.decode(checksumChanged));
        // 21 bytes are fewer than the 22-byte header, so decode refuses them before reading any
        // field.
        assertThrows(InvalidParameterException.class, () -> Gdp.Packet.decode(new byte[21]));
    }
}
