/*
 * Checks NetworkUtils on MAC addresses in text and byte form and on the link-local IPv6 address
 * built from a MAC. Bad input must either be reported as invalid or raise
 * InvalidParameterException. All tests are plain static calls with no shared state.
 */
package com.fendenex.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MAC and IPv6 helpers GDP and the hardware scan rest on: a unit's GDP id (its MAC) in text and
 * bytes, and its link-local IPv6 address made from the MAC.
 */
class NetworkUtilsTest {

    @BeforeAll
    static void locale() {
        // Set once before any test. The relative path holds only when the tests run from the
        // module folder.
        System.setProperty("environet.locale.dir", "src/main/locale");
    }

    @Test
    void macAddressesInTextAndBytes() {
        byte[] bytes = { 0x00, 0x19, (byte) 0x85, 0x0a, (byte) 0xff, 0x02 };
        // Both separators and both letter cases parse to the same six bytes.
        assertArrayEquals(bytes, NetworkUtils.getMacAddressBytes("00:19:85:0A:FF:02"));
        assertArrayEquals(bytes, NetworkUtils.getMacAddressBytes("00-19-85-0a-ff-02"));
        // Output is always lower case with colons, whatever form was parsed.
        assertEquals("00:19:85:0a:ff:02", NetworkUtils.getMacAddressString(bytes));
        // Mixing separators in one address makes it invalid.
        assertFalse(NetworkUtils.macAddressIsValid("00:19-85:0a:ff:02"));
        // Five groups and five bytes are refused with an exception rather than padded.
        assertThrows(InvalidParameterException.class, () -> NetworkUtils.getMacAddressBytes("00:19:85:0a:ff"));
        assertThrows(InvalidParameterException.class, () -> NetworkUtils.getMacAddressString(new byte[5]));
    }

    /**
     * Worked case: the first byte 00 with its 0x02 bit flipped becomes 02, and ff:fe goes between
     * 22 and 33. So 00:11:22:33:44:55 gives 0211:22ff:fe33:4455 behind fe80::, with 0211 written
     * without its leading zero.
     */
    @Test
    void theLinkLocalAddressOfAMac() {
        // modified EUI-64: the universal/local bit flipped, ff:fe in the middle
        assertEquals("fe80::211:22ff:fe33:4455", NetworkUtils.getIPv6FromMacAddress("00:11:22:33:44:55"));
        assertTrue(NetworkUtils.ipAddressIsV6(NetworkUtils.getIPv6FromMacAddress("00:19:85:00:00:02")));
    }
}
