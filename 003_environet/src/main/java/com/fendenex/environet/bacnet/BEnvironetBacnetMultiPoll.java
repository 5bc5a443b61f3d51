/*
 * Replaces the inherited BACnet multi-poll scheduling. pollStart links the fast, normal and slow
 * buckets into a ring and starts the configured number of poll threads, and run loops until the
 * alive flag is cleared. Within each bucket, pollQueue spaces the entries so one full cycle takes
 * about the bucket's poll rate. When that spacing would stretch the entries over more than
 * MAX_POLL_SPAN, it packs them into that span and waits out the remainder at the cycle's end.
 * Superclass state (isAlive, nextBucket, dibsPolls, stats) is private there and is accessed
 * through reflection, while the per-bucket cycle times are kept under lock.
 */
package com.fendenex.environet.bacnet;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetPoll;
import com.tridium.bacnet.stack.MultiPollThread;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.baja.bacnet.util.PollList;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 BACnet multi-poll that spreads each bucket's polls over its poll rate
 and caps the sleep between polls.
 */
public class BEnvironetBacnetMultiPoll extends BBacnetMultiPoll
{
    /*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
/*@ $com.fendenex.environet.bacnet.BEnvironetBacnetMultiPoll(2979906276)1.0$ @*/

//region Type

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BEnvironetBacnetMultiPoll.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/
//endregion Type

// region Fields

    private static final long MAX_POLL_SPAN = 60L * 1000L;

    /**
     * Threads created by pollStart and stopped and cleared by pollStop.
     */
    private MultiPollThread[] pollThreads;

//endregion Fields

//region multi polling methods

    private final HashMap<Property, Long> pollCycleStop = new HashMap<>();
    /**
     * Tick at which each bucket's current cycle began, keyed by the bucket's rate property.
     * pollCycleStop holds the end tick and is reset to 0 at each cycle start. Both maps are only
     * touched under lock.
     */
    private final HashMap<Property, Long> pollCycleStart = new HashMap<>();

    @Override
    public void pollStart()
    {
        synchronized (lock)
        {
            // Buckets are initialised before the ring is built, because the ring writes their
            // nextBucket fields.
            initializeBuckets();

            // make a ring:
            fast.nextBucket = norm;
            norm.nextBucket = slow;
            slow.nextBucket = fast;
            // The superclass's nextBucket is private, so it is set through reflection.
            setNextBucket(fast);  // start with fast

            // Stops any running threads first. pollStop clears the alive flag, so setIsAlive(true)
            // must come after it or the flag would be left false.
            pollStop();  // safety
            setIsAlive(true);
            int numThreads = getNumberOfThreads();
            pollThreads = new MultiPollThread[numThreads];
            setDibsPolls(0);
            doResetStatistics();
            // Next statistics time, ten seconds ahead.
            setStats(Clock.ticks() + 10_000L); // 10 secs
            for (int i = 0; i < numThreads; i++)
            {
                // Thread names combine the port id, the parent's name and the thread index. The
                // cast requires the parent to be a BNetworkPort.
                pollThreads[i] = new MultiPollThread(this, "BnMP" + ((BNetworkPort)getParent()).getPortId() + ":" + getParent().getName() + ":", i);
                pollThreads[i].start();
            }
        }
    }

    /**
     * Stop poll.
     */
    @Override
    public void pollStop()
    {
        // Clearing the flag first ends the run loops at their next check. Each thread is then
        // stopped and the array dropped, so a second call finds pollThreads null and only clears
        // the flag.
        setIsAlive(false);
        if (pollThreads != null)
        {
            for (int i = 0; i < pollThreads.length; i++)
            {
                if (pollThreads[i] != null)
                {
                    pollThreads[i].stop();
                    pollThreads[i] = null;
                }
            }
            pollThreads = null;
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // Local ten-second timer for bucket config checks and statistics, separate from the stats
        // field set in pollStart.
        long stats = Clock.ticks() + 10_000L; // 10 secs
        // The loop exits only when getIsAlive returns false. An interrupt just ends a sleep early,
        // and any other throwable is logged while polling goes on.
        while (getIsAlive())
        {
            try
            {
                // While polling is disabled, the loop idles in one-second steps and keeps checking
                // the alive flag.
                if (!getPollEnabled()) { Thread.sleep(1_000L); continue; }
                pollDibs();
                pollQueues();

                // computeSleep is inherited; a result of zero or less skips the sleep.
                long sleep = computeSleep();
                if (sleep > 0L) { Thread.sleep(sleep); }

                if (Clock.ticks() > stats)
                {
                    checkBucketConfig();
                    updateStats();
                    stats = Clock.ticks()+ 10_000L; // 10 secs
                }

            }
            catch(InterruptedException e) {}
            catch(Throwable e)
            {
                EnvironetLogging.coreError(this, "Exception polling Bacnet devices");
                e.printStackTrace();
            }
        }
    }

    /*
     * Polls each bucket in priority order
     */
    private void pollQueues()
    {
        // Called on every pass, but each bucket only does work once its nextTicks is due.
        pollQueue(fast);  // fast has priority
        pollQueue(norm);
        pollQueue(slow);
    }

    /*
     * Polls the bucket's next entry and schedules the next poll so that a
     * full cycle fits the bucket's poll rate
     */
    private void pollQueue(BacnetBucket bucket)
    {
        if (bucket.nextTicks <= Clock.ticks() + 5L)  // a little bit of fudge here
        {
            PollList p = null;
            int size = 0;
            synchronized (lock)
            {
                // Picks the entry and advances the index under lock, while the poll itself runs
                // outside the lock. When the index passes the end, it wraps to 0 and counts a
                // finished cycle; an empty queue also counts a cycle each time it is due.
                int index = bucket.index;
                size = bucket.q.size();
                if (size > 0)
                {
                    if (index >= size) { index = 0; bucket.cycleTotal++; }
                    // Index 0 starts a new cycle, so its start tick is recorded and its stop tick
                    // zeroed.
                    if (index == 0 ) {
                        pollCycleStart.put(bucket.rateProp,Clock.ticks());
                        pollCycleStop.put(bucket.rateProp,0L);
                    }
                    p = (PollList)bucket.q.get(index);
                    bucket.index = index + 1;
                }
                else { bucket.cycleTotal++; }
            }
            long lastPollDuration = 0L;
            if (p != null)
            {
                long pollStartTime = Clock.ticks();
                poll(p);
                lastPollDuration = Clock.ticks() - pollStartTime;
                bucket.pollTotal++;
            }

            // The bucket's rate property is the time one full cycle should take.
            long rate = ((BRelTime)get(bucket.rateProp)).getMillis();
            long sleep = 1_000L;  // shouldn't see sleep value (1 sec) unless the queue is empty

            if (size > 0)
            {
                // Spreads the rate evenly and subtracts the time the poll just took. For example,
                // a rate of 5,000 ms with 10 entries and a 50 ms poll gives 450 ms until the next
                // entry.
                sleep = rate / ((long)size) - lastPollDuration;
                // After the last entry, it waits whatever is left of the rate since the cycle
                // began. For example, a cycle that started at 0 and is now at 4,700 ms with a
                // 5,000 ms rate gives 300 ms. An overrun cycle gives a negative sleep, so the next
                // cycle is due at once.
                if (bucket.index == size)
                {

                    synchronized (lock)
                    {
                        pollCycleStop.put(bucket.rateProp,Clock.ticks());
                        sleep = rate - (pollCycleStop.get(bucket.rateProp) - pollCycleStart.get(bucket.rateProp));
                    }
                }
                else if (size*sleep > MAX_POLL_SPAN)
                {
                    // When even spacing would spread the entries over more than MAX_POLL_SPAN,
                    // they are packed into that span instead. For example, a rate of 1,200,000 ms
                    // with 4 entries and 0 ms polls gives 300,000 ms; since 4 × 300,000 exceeds
                    // 60,000, each gap becomes 60,000 / 3 = 20,000 ms, and the last entry's branch
                    // then waits out the rest of the rate.
                    sleep = size == 1 ? MAX_POLL_SPAN : MAX_POLL_SPAN / ((long)size - 1);
                }
            }
            // nextTicks is an absolute tick, and a value already past makes the bucket due on the
            // next pass.
            bucket.nextTicks = Clock.ticks() + sleep;
        }
    }

    // region Reflection Methods

    private boolean getIsAlive(){
        // Returns false if the reflective read fails, which ends run's loop.
        boolean localIsAlive = false;
        try {
            localIsAlive = AccessController.doPrivileged(
                    (PrivilegedExceptionAction<Boolean>) () -> {
                        // isAlive is a private field of BBacnetPoll, read inside doPrivileged.
                        Field isAliveField = BBacnetPoll.class.getDeclaredField("isAlive");
                        isAliveField.setAccessible(true);
                        return (Boolean) isAliveField.get(this);
                    });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        return localIsAlive;
    }

    /**
     * Each setter below follows the same pattern: look up the private superclass field, make it
     * accessible and write it. A failed lookup is printed and leaves the field unchanged.
     */
    private void setIsAlive(boolean isAliveVal){
        AccessController.doPrivileged(
                (PrivilegedAction<Object>) () -> {
                    try {
                        Field isAliveField = BBacnetPoll.class.getDeclaredField("isAlive");
                        isAliveField.setAccessible(true);
                        isAliveField.set(this, isAliveVal);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                });
    }

    private void setNextBucket(BacnetBucket nextBucketVal){
        AccessController.doPrivileged(
                (PrivilegedAction<Object>) () -> {
                    try {
                        Field nextBucketField = BBacnetMultiPoll.class.getDeclaredField("nextBucket");
                        nextBucketField.setAccessible(true);
                        nextBucketField.set(this, nextBucketVal);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                });
    }

    private void setDibsPolls(int dibsPollsVal){
        AccessController.doPrivileged(
                (PrivilegedAction<Object>) () -> {
                    try {
                        Field dibsPollsField = BBacnetMultiPoll.class.getDeclaredField("dibsPolls");
                        dibsPollsField.setAccessible(true);
                        dibsPollsField.set(this, dibsPollsVal);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                });
    }

    private void setStats(long statsVal){
        AccessController.doPrivileged(
                (PrivilegedAction<Object>) () -> {
                    try {
                        Field statsField = BBacnetMultiPoll.class.getDeclaredField("stats");
                        statsField.setAccessible(true);
                        statsField.set(this, statsVal);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;
                });
    }

    // endregion Reflection Methods

//endregion multi poll methods

}
