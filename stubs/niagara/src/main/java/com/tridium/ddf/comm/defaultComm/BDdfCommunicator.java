// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComponent;

/**
 * Sends requests and hands the answers on. While it communicates (from its start until its stop)
 * two threads run: the transmit thread hands each request given to communicate() to the
 * transmitter, in order; the receive thread has the receiver assemble frames and passes each
 * complete, checked frame to the transaction manager. A driver supplies the transmitter, receiver,
 * transaction manager and poll scheduler by overriding their getters.
 */
public class BDdfCommunicator extends BComponent implements IDdfFacetConst {
    private static final Logger LOG = Logger.getLogger("station.ddf");

    private final BlockingQueue<BIDdfRequest> requests = new LinkedBlockingQueue<>();
    /** Requests communicateAndWait waits for: how many requests had been sent once each was (null until then). */
    private final Map<BIDdfRequest, Long> sent = new IdentityHashMap<>();
    private long sentCount;
    private long framesHandled;
    private volatile Thread transmitThread;
    private volatile Thread receiveThread;

    /**
     * This gives null in this stub, and so do the receiver, transaction manager and poll scheduler
     * getters, unless a subclass overrides them. The driver framework's communicator returns its
     * own slots for these.
     */
    public BDdfTransmitter getTransmitter() {
        return null;
    }

    public BDdfReceiver getReceiver() {
        return null;
    }

    public BDdfTransactionMgr getTransactionManager() {
        return null;
    }

    public BDdfPollScheduler getPollScheduler() {
        return null;
    }

    @Override
    public void started() throws Exception {
        super.started();
        startCommunicating();
    }

    @Override
    public void stopped() throws Exception {
        stopCommunicating();
        super.stopped();
    }

    /** Queues the request for the transmit thread; a communicator that is not communicating drops it. */
    public void communicate(BIDdfRequest request) {
        if (request == null) {
            return;
        }
        if (transmitThread == null) {
            LOG.warning("Not communicating, request dropped: " + getSlotPath());
            return;
        }
        requests.add(request);
    }

    public synchronized void startCommunicating() {
        if (transmitThread != null) {
            return;
        }
        BDdfReceiver receiver = getReceiver();
        if (receiver != null) {
            receiver.startReceiver();
        }
        String name = getParent() == null ? "comm" : getParent().getName();
        transmitThread = new Thread(this::transmitLoop, "DdfTransmit:" + name);
        transmitThread.setDaemon(true);
        transmitThread.start();
        if (receiver != null) {
            receiveThread = new Thread(() -> receiveLoop(receiver), "DdfReceive:" + name);
            receiveThread.setDaemon(true);
            receiveThread.start();
        }
    }

    public synchronized void stopCommunicating() {
        BDdfReceiver receiver = getReceiver();
        if (receiver != null) {
            receiver.stopReceiver();
        }
        for (Thread t : new Thread[] {transmitThread, receiveThread}) {
            if (t != null) {
                t.interrupt();
            }
        }
        transmitThread = null;
        receiveThread = null;
        requests.clear();
    }

    private void transmitLoop() {
        Thread self = Thread.currentThread();
        while (transmitThread == self) {
            BIDdfRequest request;
            try {
                request = requests.take();
            } catch (InterruptedException e) {
                continue;
            }
            BDdfTransmitter transmitter = getTransmitter();
            try {
                if (transmitter != null) {
                    transmitter.transmit(request);
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Transmit failed on " + getSlotPath(), e);
            } finally {
                synchronized (sent) {
                    sentCount++;
                    if (sent.containsKey(request)) {
                        sent.put(request, sentCount);
                        sent.notifyAll();
                    }
                }
            }
        }
    }

    private void receiveLoop(BDdfReceiver receiver) {
        Thread self = Thread.currentThread();
        while (receiveThread == self && receiver.isReceiving()) {
            try {
                IDdfDataFrame frame = receiver.receiveFrame();
                if (frame == null) {
                    continue;
                }
                try {
                    BDdfTransactionMgr transactions = getTransactionManager();
                    if (receiver.checkFrame(frame) && transactions != null) {
                        transactions.processFrame(frame);
                    }
                } finally {
                    synchronized (sent) {
                        framesHandled++;
                        sent.notifyAll();
                    }
                }
            } catch (InterruptedException e) {
                // stopping: the loop condition decides
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Receive failed on " + getSlotPath(), e);
            }
        }
    }

    /**
     * Communicates the request and waits until it has been sent and as many frames have been
     * handled as requests had been sent by then (the driver's transmitter answers each request
     * with one frame, so its answer has been handled); false when that takes longer than the
     * timeout or the communicator is not communicating.
     */
    public boolean communicateAndWait(BIDdfRequest request, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (sent) {
            sent.put(request, null);
        }
        communicate(request);
        synchronized (sent) {
            try {
                while (true) {
                    Long position = sent.get(request);
                    if (position != null && framesHandled >= position) {
                        return true;
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0 || transmitThread == null) {
                        return false;
                    }
                    sent.wait(left);
                }
            } finally {
                sent.remove(request);
            }
        }
    }
}
