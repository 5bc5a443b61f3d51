/*
 * Tests the SNMP poll scheduler with rates of 300 ms, 1200 ms and 60 s. Four pollables, one fast,
 * two normal and one slow, are subscribed in a running station before polling is enabled, and the
 * shared polls list records each doPoll by component name. The first four entries must be the new
 * subscriptions, newest first; after one normal pollable is unsubscribed, a 1.2 s window counts
 * each name's polls.
 */
package com.fendenex.environet.snmp.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.ddf.poll.BIDdfPollable;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The SNMP poll scheduler's buckets: a new subscription is polled at once (newest first), then
 * each pollable in the bucket of its frequency, a bucket's members spread over the bucket's rate;
 * an unsubscribed pollable is polled no more.
 */
class SnmpPollSchedulerTest {

    /**
     * Written by the scheduler's thread and read by the test, so every access holds its lock.
     */
    static final List<String> polls = new ArrayList<>();

    static class Pollable extends BComponent implements BIDdfPollable, BIPollable {
        final BPollFrequency frequency;

        Pollable(BPollFrequency frequency) {
            this.frequency = frequency;
        }

        @Override
        public BPollFrequency getPollFrequency() {
            return frequency;
        }

        @Override
        public void doPoll() {
            synchronized (polls) {
                polls.add(getName());
            }
        }
    }

    @Test
    void subscriptionsArePolledAtOnceThenByTheirBucketsRate() throws Exception {
        BStation station = new BStation();
        Sys.setStation(station);
        BComponent device = new BComponent();
        BComponent communicator = new BComponent();
        BEnvironetSnmpPollScheduler scheduler = new BEnvironetSnmpPollScheduler();
        scheduler.set(BPollScheduler.fastRate, BRelTime.make(300), null);
        scheduler.set(BPollScheduler.normalRate, BRelTime.make(1200), null);
        scheduler.set(BPollScheduler.slowRate, BRelTime.makeSeconds(60), null);
        // Polling starts disabled so all four subscriptions are in place before doEnable starts
        // the polls.
        scheduler.setBoolean(BPollScheduler.pollEnabled, false, null);
        communicator.add("pollScheduler", scheduler);
        device.add("communicator", communicator);
        station.getDrivers().add("device", device);
        Pollable fast = new Pollable(BPollFrequency.fast);
        Pollable normalA = new Pollable(BPollFrequency.normal);
        Pollable normalB = new Pollable(BPollFrequency.normal);
        Pollable slow = new Pollable(BPollFrequency.slow);
        for (Pollable p : new Pollable[] {fast, normalA, normalB, slow}) {
            device.add(null, p);
        }
        station.start();
        try {
            for (Pollable p : new Pollable[] {fast, normalA, normalB, slow}) {
                scheduler.subscribe(p);
            }
            scheduler.doEnable();
            // Long enough for the initial polls and the start of the bucket cycles.
            Thread.sleep(1000 + 1500);
            scheduler.unsubscribe(normalB);
            synchronized (polls) {
                // Subscribed fast, normalA, normalB, slow, so newest first gives slow, normalB,
                // normalA, fast.
                assertEquals(List.of(slow.getName(), normalB.getName(), normalA.getName(), fast.getName()), polls.subList(0, 4),
                        "new subscriptions first, newest first");
                // Cleared so the counts below cover only the 1.2 s after the unsubscribe.
                polls.clear();
            }
            Thread.sleep(1200);
        } finally {
            station.stop();
            Sys.setStation(null);
        }
        synchronized (polls) {
            long fastPolls = polls.stream().filter(fast.getName()::equals).count();
            // In 1200 ms a 300 ms bucket polls about four times; 3 to 5 allows for timing.
            assertTrue(fastPolls >= 3 && fastPolls <= 5, "fast every 300 ms: " + polls);
            long normalPolls = polls.stream().filter(normalA.getName()::equals).count();
            // normalA, the normal bucket's remaining member, is due about once in 1200 ms.
            assertTrue(normalPolls >= 1 && normalPolls <= 2 && normalPolls < fastPolls, "normal every 1200 ms: " + polls);
            assertEquals(0, polls.stream().filter(normalB.getName()::equals).count(), "unsubscribed");
            // The 60 s slow rate is far longer than the window, so slow gets no poll after its
            // initial one.
            assertEquals(0, polls.stream().filter(slow.getName()::equals).count(), "slow every 60 s");
        }
    }
}
