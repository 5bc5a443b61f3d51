package com.fendenex.environet.snmp.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ddf.comm.IDdfDataFrame;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The frames the receiver hands out for a queued response, byte by byte: status, length-prefixed
 * request id, newline-separated values with each zero doubled, and the end mark zero then one.
 */
class SnmpResponseFrameTest {

    @Test
    void aResponseIsFramedAndReadBack() {
        byte[] bytes = frameBytes(new SnmpResponse('1', 42, List.of("21.5", "on")));
        assertEquals("1\u000242" + "21.5\non" + "\0\1", new String(bytes));

        SnmpResponse read = new SnmpResponse(frame(bytes, bytes.length));
        assertEquals('1', read.getReceiveStatus());
        assertEquals(42, read.getRequestId());
        assertEquals(List.of("21.5", "on"), read.getDataList());
    }

    @Test
    void zerosInAValueAreEscapedAndDoNotEndTheFrame() {
        String binary = "a\0\1b\0";
        byte[] bytes = frameBytes(new SnmpResponse('1', 7, binary));
        assertEquals("1\u00017" + "a\0\0\1b\0\0" + "\0\1", new String(bytes));

        // the frame is complete only at its end mark, not after the escaped zero followed by a one
        for (int size = 1; size < bytes.length; size++) {
            assertFalse(SnmpResponse.isCompleteFrame(frame(bytes, size)), "complete at " + size);
        }
        assertTrue(SnmpResponse.isCompleteFrame(frame(bytes, bytes.length)));
        assertEquals(binary, new SnmpResponse(frame(bytes, bytes.length)).getData(0));
    }

    @Test
    void aFailureCarriesItsStatusAndMessage() {
        byte[] bytes = frameBytes(new SnmpResponse('2', 123456789, "timeout"));
        SnmpResponse read = new SnmpResponse(frame(bytes, bytes.length));
        assertFalse(read.isOk());
        assertEquals('2', read.getReceiveStatus());
        assertEquals(123456789, read.getRequestId());
        assertEquals("timeout", read.getData(0));
    }

    private static byte[] frameBytes(SnmpResponse response) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (response.hasMoreChar()) {
            out.write(response.nextChar());
        }
        return out.toByteArray();
    }

    private static IDdfDataFrame frame(byte[] bytes, int size) {
        return new IDdfDataFrame() {
            @Override
            public byte[] getFrameBytes() {
                return bytes;
            }

            @Override
            public int getFrameSize() {
                return size;
            }
        };
    }
}
