// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.IDdfDataFrame;

import java.util.Arrays;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;

/**
 * Reads response frames byte by byte from readByte() on its communicator's receive thread: bytes
 * are collected from the start of a frame (isStartOfFrame gives the offset of the frame's first
 * byte among those collected, negative while there is none) until isCompleteFrame says the frame
 * is whole; a frame that checkFrame accepts goes to the communicator's transaction manager.
 */
public class BDdfReceiver extends BComponent {
    private volatile boolean receiving;

    public BRelTime getResponseTimeout() {
        return BRelTime.DEFAULT;
    }

    /**
     * The argument is ignored in this stub, so getResponseTimeout always gives BRelTime.DEFAULT.
     * In the station API, a setter stores the value that its getter then returns.
     */
    public void setResponseTimeout(BRelTime v) {
    }

    public BDdfCommunicator getDdfCommunicator() {
        BComplex parent = getParent();
        return parent instanceof BDdfCommunicator ? (BDdfCommunicator) parent : null;
    }

    public void startReceiver() {
        receiving = true;
    }

    public void stopReceiver() {
        receiving = false;
    }

    public boolean isReceiving() {
        return receiving;
    }

    protected int readByte() throws Exception {
        return -1;
    }

    public int isStartOfFrame(IDdfDataFrame frameSoFar) {
        return 0;
    }

    public boolean isCompleteFrame(IDdfDataFrame frameSoFar) {
        return false;
    }

    public boolean checkFrame(IDdfDataFrame frameSoFar) {
        return true;
    }

    /**
     * Reads until a whole frame has arrived and returns it; null once the receiver is stopped.
     * A byte read as -1 (nothing to read) is not part of any frame.
     */
    IDdfDataFrame receiveFrame() throws Exception {
        Frame frame = new Frame();
        while (receiving) {
            int b = readByte();
            if (!receiving) {
                return null;
            }
            if (b < 0) {
                continue;
            }
            frame.append((byte) b);
            int start = isStartOfFrame(frame);
            if (start < 0) {
                frame.size = 0;
                continue;
            }
            frame.dropFirst(start);
            if (isCompleteFrame(frame)) {
                return frame;
            }
        }
        return null;
    }

    /** The bytes of one frame as they come in. */
    static final class Frame implements IDdfDataFrame {
        private byte[] bytes = new byte[64];
        private int size;

        void append(byte b) {
            if (size == bytes.length) {
                bytes = Arrays.copyOf(bytes, size * 2);
            }
            bytes[size++] = b;
        }

        void dropFirst(int n) {
            if (n > 0) {
                System.arraycopy(bytes, n, bytes, 0, size - n);
                size -= n;
            }
        }

        @Override
        public byte[] getFrameBytes() {
            return bytes;
        }

        @Override
        public int getFrameSize() {
            return size;
        }
    }
}
