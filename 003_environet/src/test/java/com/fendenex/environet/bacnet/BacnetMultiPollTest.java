/*
 * Tests that the multi-poll's thread, started and stopped with the station, polls each list of its
 * fast bucket about once per fast rate, with two lists spaced by half that rate. A subclass
 * reaches the bucket queue under the poll's lock. The test waits for the thread named from the
 * port id and slot, adds two lists, lets them run for 2.5 s, then checks the poll ticks each list
 * recorded and that polling ends with the station.
 */
package com.fendenex.environet.bacnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.bacnet.stack.network.BNetworkPort;

import java.util.List;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.util.PollList;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The BACnet multi-poll in a station's BACnet network port: from the station's start to its
 * stop its thread polls the poll lists of its buckets, spreading each bucket's lists over the
 * bucket's rate.
 */
class BacnetMultiPollTest {

    /** The multi-poll, with a way to put poll lists into its fast bucket as the stack does. */
    static class MultiPoll extends BEnvironetBacnetMultiPoll {
        void addFast(PollList list) {
            // Adding under lock keeps the poll thread from seeing the queue while it changes.
            synchronized (lock) {
                fast.q.add(list);
            }
        }
    }

    @Test
    void thePollLoopSpreadsABucketsListsOverItsRate() throws Exception {
        BStation station = new BStation();
        Sys.setStation(station);
        BBacnetNetwork network = new BBacnetNetwork();
        station.getDrivers().add("BacnetNetwork", network);
        BNetworkPort port = new BNetworkPort();
        port.setPortId(7);
        network.add("port", port);
        MultiPoll poll = new MultiPoll();
        poll.set(BPollScheduler.fastRate, BRelTime.make(400), null);
        port.add("poll", poll);
        PollList a = new PollList();
        PollList b = new PollList();
        station.start();
        try {
            // the lists go in once the poll thread has had its first look at the empty bucket
            for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("BnMP7:port:0")); i++) {
                Thread.sleep(10);
            }
            // Gives the thread time for its first pass over the still empty bucket.
            Thread.sleep(100);
            poll.addFast(a);
            poll.addFast(b);
            // the bucket, empty at the start, is looked at again a second later; then every 400 ms
            Thread.sleep(2500);
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("BnMP7:port:0")));
        } finally {
            station.stop();
            Sys.setStation(null);
        }
        List<Long> ticksA = a.getPollTicks();
        List<Long> ticksB = b.getPollTicks();
        assertTrue(ticksA.size() >= 3 && ticksA.size() <= 5, "each list about every 400 ms: " + ticksA);
        assertTrue(Math.abs(ticksA.size() - ticksB.size()) <= 1);
        // With two lists in a 400 ms rate each runs 200 ms after the other; the second ticks are
        // compared to skip the first pass, and 120 to 300 ms allows for scheduling jitter.
        long gap = ticksB.get(1) - ticksA.get(1);
        assertTrue(gap > 120 && gap < 300, "the two lists 200 ms apart: " + gap);
        // Half a second after stop, longer than one fast period, no new ticks may appear.
        Thread.sleep(500);
        assertEquals(ticksA.size(), a.getPollTicks().size(), "no polls once the station stopped");
    }
}
