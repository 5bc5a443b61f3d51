// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.bacnet.stack;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.bacnet.util.PollList;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;

/**
 * BACnet poll scheduler with fast, normal and slow buckets of poll lists; polling a list has it
 * record the poll (no BACnet stack here). The private fields keep their names because subclasses
 * set them by reflection. The statistics are the polls of each bucket, logged.
 */
public class BBacnetMultiPoll extends BBacnetPoll {
    private static final Logger LOG = Logger.getLogger("bacnet");

    protected final Object lock = new Object();
    protected BacnetBucket fast;
    protected BacnetBucket norm;
    protected BacnetBucket slow;
    private BacnetBucket nextBucket;
    private int dibsPolls;
    private long stats;

    protected void initializeBuckets() {
        synchronized (lock) {
            fast = new BacnetBucket(fastRate);
            norm = new BacnetBucket(normalRate);
            slow = new BacnetBucket(slowRate);
            nextBucket = fast;
        }
    }

    protected int getNumberOfThreads() {
        return 1;
    }

    protected void pollDibs() {
    }

    /** Milliseconds until the earliest bucket is due, at most one second. */
    protected long computeSleep() {
        long now = Clock.ticks();
        long sleep = 1000L;
        for (BacnetBucket b : new BacnetBucket[] {fast, norm, slow}) {
            if (b != null) {
                sleep = Math.min(sleep, b.nextTicks - now);
            }
        }
        return sleep;
    }

    protected void checkBucketConfig() {
    }

    protected void updateStats() {
        LOG.info(getSlotPath() + ": " + fast.pollTotal + " fast, " + norm.pollTotal + " normal and " + slow.pollTotal + " slow polls");
    }

    /**
     * Puts a poll list into the bucket of its poll frequency, as the stack does for the points of
     * a device that subscribe once polling has started (which makes the buckets).
     */
    public void addPollList(PollList pollList, BPollFrequency frequency) {
        synchronized (lock) {
            (frequency == BPollFrequency.fast ? fast : frequency == BPollFrequency.normal ? norm : slow).q.add(pollList);
        }
    }

    protected void poll(PollList pollList) {
        pollList.polled();
    }

    /** One rate's queue of poll lists and its counters. */
    public static class BacnetBucket {
        public BacnetBucket nextBucket;
        public long nextTicks;
        public int index;
        public List<PollList> q = new ArrayList<>();
        public int cycleTotal;
        public int pollTotal;
        public final Property rateProp;

        public BacnetBucket(Property rateProp) {
            this.rateProp = rateProp;
        }
    }
}
