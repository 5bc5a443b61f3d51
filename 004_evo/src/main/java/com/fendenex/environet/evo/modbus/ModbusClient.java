/*
 * Opens a TCP socket to a Modbus device and sends one of two requests: report slave id or read
 * input registers. Each request rebuilds the Modbus TCP header (transaction id 1, protocol id 0, a
 * length, unit id 1) plus the function code and any arguments, writes it, then reads one block of
 * at most 2100 bytes back. Replies carrying exception codes 1 to 4 become exceptions; otherwise
 * values are parsed as big-endian signed 16-bit numbers. Callers must call connect() before a
 * request and disconnect() afterwards.
 */
package com.fendenex.environet.evo.modbus;

import com.fendenex.environet.evo.facilities.svc.ModbusFunctionCode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ModbusClient {

    private String ipAddress;
    private int port;
    private Socket socket;
    private int connectTimeout;
    private DataOutputStream outputStream;
    private InputStream inputStream;

    private byte[] transactionIdentifier = new byte[2]; // 2 bytes set by client and echoed back by server; predefined or random
    private byte[] protocolIdentifier = new byte[2]; // 2 bytes; always 0x0000
    private byte[] length = new byte[2]; // 2 bytes; bytes of following data byte (unitIdentifier through CRC) - no need to include CRC bytes in this value
    private byte unitIdentifier = (byte) 1; // 1 byte
    private byte functionCode;
    private byte[] startingAddress = new byte[2]; // 2 bytes; 0x0000 to 0xffff
    private byte[] quantity = new byte[2]; // 2 bytes
    private byte[] crc = new byte[2];

    public ModbusClient(String ipAddress, int port, int connectTimeout) throws IOException {

        // Only a null address or a zero port is rejected; no socket is opened here, so an
        // unreachable host first shows up in connect().
        if (ipAddress == null || port == 0) throw new IOException("Must set an IP address and port to connect to a Modbus device");

        this.ipAddress = ipAddress;
        this.port = port;
        this.connectTimeout = connectTimeout;
    }

    public void connect() throws IOException {

        // A socket left over from an earlier call is reused. After disconnect() or a failed connect
        // the field is null, so a fresh socket is created.
        if (socket == null) {
            socket = new Socket();
        }

        try {
            // connectTimeout is in milliseconds, and zero means Socket.connect waits with no
            // limit.
            socket.connect(new InetSocketAddress(ipAddress, port), connectTimeout);
        } catch (IOException e) {
            if (!socket.isConnected()) {
                socket.close();
                socket = null;
            }
            // The original exception is rethrown after cleanup so callers see the real cause.
            throw e;
        }
    }

    public int[] reportSlaveId() throws Exception {

        if (socket == null) {
            throw new Exception("Connection Error");
        }

        int[] response = new int[1];

        transactionIdentifier = toTwoByteArray(1);
        protocolIdentifier = toTwoByteArray(0);
        // Length 2 counts the unit identifier and function code, the only bytes after the length
        // field in this request.
        length = toTwoByteArray(2);
        // The functionCode field is overwritten per request, and the error check below compares
        // the reply against it.
        functionCode = ModbusFunctionCode.READ_SLAVE_ID.getFunctionCode();

        // Ten bytes are assembled but only the first eight are sent; for example the header part
        // is 00 01 00 00 00 02 01, followed by the function code.
        byte[] data = new byte[] {
                transactionIdentifier[0],
                transactionIdentifier[1],
                protocolIdentifier[0],
                protocolIdentifier[1],
                length[0],
                length[1],
                unitIdentifier,
                functionCode,
                crc[0],
                crc[1]
        };

        int numberOfBytes = 0;
        if(socket.isConnected()) {
            outputStream = new DataOutputStream(socket.getOutputStream());
            outputStream.write(data, 0, data.length - 2); // minus 2 is because the CRC is dummy data

            // The request array is replaced by a 2100-byte receive buffer, which a single read()
            // call fills; numberOfBytes keeps the count that arrived.
            data = new byte[2100];
            inputStream = socket.getInputStream();
            numberOfBytes = inputStream.read(data, 0, data.length);
        }

        // The error response is the function code with the high bit (0x80) set; data[8] holds the exception code
        if (((data[7] & 0xff) == ((functionCode & 0xff) | 0x80)) & (data[8] == 1)) {
            throw new Exception("Function code not supported by master");
        } else if (((data[7] & 0xff) == ((functionCode & 0xff) | 0x80)) & (data[8] == 2)) {
            throw new Exception("Starting address invalid or starting address + quantity invalid");
        } else if (((data[7] & 0xff) == ((functionCode & 0xff) | 0x80)) & (data[8] == 3)) {
            throw new Exception("Quantity invalid");
        } else if (((data[7] & 0xff) == ((functionCode & 0xff) | 0x80)) & (data[8] == 4)) {
            throw new Exception("Error reading");
        }

        // Only one value is produced, from bytes 9 and 10, which follow the function code at 7 and
        // the byte count at 8; if read() returned zero or -1 the loop is skipped and the result
        // stays 0.
        for (int i = 0; i < response.length && i < numberOfBytes; i++) {
            byte[] bytes = new byte[] {
                    data[9],
                    data[10]
            };
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            response[i] = byteBuffer.getShort();
        }
        return response;
    }

    public int[] readInputRegisters(int startingAddress, int quantity) throws Exception {

        if (socket == null) {
            throw new Exception("Connection Error");
        }

        // Only upper bounds are checked; 125 is the Modbus limit on registers in one
        // read-input-registers request.
        if ((startingAddress > 65535) | (quantity > 125)) {
            throw new IllegalArgumentException("Starting address must be 0 - 65535; quantity must be 0 - 125");
        }

        int[] response = new int[quantity];

        transactionIdentifier = toTwoByteArray(1);
        protocolIdentifier = toTwoByteArray(0);
        // Length 6 counts the unit id, function code, two address bytes and two quantity bytes.
        length = toTwoByteArray(6);
        functionCode = ModbusFunctionCode.READ_INPUT_REGISTERS.getFunctionCode();
        // The this. prefix is needed because the int parameters shadow the byte-array fields of
        // the same names.
        this.startingAddress = toTwoByteArray(startingAddress);
        this.quantity = toTwoByteArray(quantity);

        byte[] data = new byte[]{
                transactionIdentifier[0],
                transactionIdentifier[1],
                protocolIdentifier[0],
                protocolIdentifier[1],
                length[0],
                length[1],
                unitIdentifier,
                functionCode,
                this.startingAddress[0],
                this.startingAddress[1],
                this.quantity[0],
                this.quantity[1],
                crc[0],
                crc[1]
        };

        if (socket.isConnected()) {
            outputStream = new DataOutputStream(socket.getOutputStream());
            outputStream.write(data, 0, data.length - 2);

            data = new byte[2100];
            inputStream = socket.getInputStream();
            inputStream.read(data, 0, data.length);

                // 132 (0x84) is the error response to read input registers; data[8] holds the exception code
                if (((data[7] & 0xff) == 132) & (data[8] == 1)) {
                    throw new Exception("Function code not supported by master");
                } else if (((data[7] & 0xff) == 132) & (data[8] == 2)) {
                    throw new Exception("Starting address invalid or starting address + quantity invalid");
                } else if (((data[7] & 0xff) == 132) & (data[8] == 3)) {
                    throw new Exception("Quantity invalid");
                } else if (((data[7] & 0xff) == 132) & (data[8] == 4)) {
                    throw new Exception("Error reading");
                }
        }

        // Register i sits at offsets 9+2i and 10+2i, after the function code at 7 and the byte
        // count at 8; e.g. quantity 2 reads bytes 9-10 and 11-12.
        for (int i = 0; i < quantity; i++) {
            byte[] bytes = new byte[] {
                    data[9 + (i * 2)],
                    data[9 + (i * 2) + 1]
            };
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // getShort is signed and widened to int, so a register holding 0xFFFF comes back as
            // -1, not 65535.
            response[i] = byteBuffer.getShort();
        }
        return response;
    }

    /**
     * Keeps the low 16 bits in big-endian order, e.g. 6 gives {0x00, 0x06} and 300 gives {0x01,
     * 0x2C}; higher bits are dropped, so 65536 gives {0x00, 0x00}.
     */
    private static byte[] toTwoByteArray(int data) {
        return new byte[] {
                (byte)(data >> 8),
                (byte) data
        };
    }

    /**
     * Works whether or not a socket exists; the field is always nulled, so the next connect()
     * builds a new socket.
     */
    public void disconnect() throws IOException {
        if (socket != null) {
            socket.close();
        }
        socket = null;
    }
}
