/*
 * Polls subscribed pollables on its own thread from three buckets, fast, normal and slow, chosen
 * by each pollable's poll frequency, plus a dibs stack that gives each new subscription one
 * immediate poll. subscribe pushes onto dibs and appends to a bucket; run drains dibs, then lets
 * each due bucket poll one member and sets when that bucket is next due, so a full pass through a
 * bucket takes about its rate property. Every 10 seconds the buckets are re-sorted for frequency
 * changes and statistics are written to properties. Each poll also records the current time in a
 * distributed map under the device's uuid. The lock guards dibs and the bucket queues, which are
 * shared between subscribe callers and the poll thread, and polling only begins once startThread
 * is called.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.util.DeviceDataUtils;
import com.tridium.ddf.poll.BDdfPollScheduler;
import com.tridium.ddf.poll.BIDdfPollable;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Replacement for BDdfPollScheduler in order to keep the time
 * to poll all devices within a consistent amount of time
 */
public class BEnvironetSnmpPollScheduler extends BDdfPollScheduler  {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpPollScheduler.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private String deviceUuid;
  /**
   * isAlive and thread together end the loop: stopThread clears isAlive, and startThread installs
   * a new thread, so any older loop exits once it is no longer the current thread.
   */
  private boolean isAlive;
  private volatile Thread thread;
  private final Object lock = new Object();
  private Bucket fast = new Bucket(fastRate);
  private Bucket norm = new Bucket(normalRate);
  private Bucket slow = new Bucket(slowRate);
  /**
   * Pollables that were subscribed but not yet polled; being a stack, the newest subscription is
   * polled first.
   */
  private Stack<BIDdfPollable> dibs = new Stack<>();

  /**
   * dibsPollTotal counts polls taken from dibs; dibsSizeTotal adds up the dibs size at each
   * statistics update to derive an average.
   */
  private int dibsPollTotal;
  private int dibsSizeTotal;

  private long start;
  private long totalPollTime;
  private int totalPollCount;
  private int statsCount;

  private static final DecimalFormat timeFormat = new DecimalFormat("0.0#ms");
  private double average;

  /**
   * Upper bound, in ms, on the time spent spreading polls across a bucket that has not yet
   * finished its cycle.
   */
  private static final long  MAX_POLL_SPAN = 60000;  // every minute
  
  private boolean skipDeviceUuidChecks = false;

  @Override
  public void stationStarted() throws Exception {
    super.stationStarted();
    updateDeviceUuid();
  }

  /**
   * The device is the grandparent component; if it is not a BEnvironetSnmpDevice, deviceUuid is
   * left as it was and doPoll records nothing.
   */
  public void updateDeviceUuid() {
    BComplex deviceComp = getParent().getParent();
    if (deviceComp instanceof BEnvironetSnmpDevice) {
      BEnvironetSnmpDevice device = (BEnvironetSnmpDevice) getParent().getParent();
      BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
      deviceUuid = deviceData.getUuid();
    }
  }

  @Override
  public void changed(Property property, Context cx) {
    // Reacts only while running: a change to any rate or to pollEnabled marks all three buckets as
    // due now, so the next loop pass polls from each of them.
    if (isRunning()) {
      if (property == slowRate 
          || property == normalRate 
          || property == fastRate
          || property == pollEnabled) {
        // Polling is being configured by the user - update the SNMP Get Table instances.
        
        BComplex deviceComp = getParent().getParent();
        if (deviceComp instanceof BEnvironetSnmpDevice) {
          ((BEnvironetSnmpDevice)deviceComp).updateSnmpGetTablePolling();
        }
        
        // Reschedule all buckets to poll right away.
        slow.nextTicks = Clock.ticks();
        norm.nextTicks = Clock.ticks();
        fast.nextTicks = Clock.ticks();
      }
    }
  }

  // Instead of using a single queue, poll from 3 queues, depending
  // on whether the frequency is fast, normal or slow. New
  // subscriptions are additionally polled right away from the dibs stack.

  @Override
  protected void doPoll(BIDdfPollable pollable) {

    super.doPoll(pollable);

    // A missing uuid gets one more lookup on the first poll; after that skipDeviceUuidChecks stops
    // further attempts, and polls still go ahead without recording.
    if (deviceUuid != null) {
      // Record the poll time in the distributed map.
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, deviceUuid, new Date());
          return null;
        }
      });
    } else if (!skipDeviceUuidChecks) {
      // ==> ID NOT INITIALIZED YET!
      updateDeviceUuid();
      skipDeviceUuidChecks = true;
    }
  }

  /**
   * Statistics are reset and any earlier thread is stopped before the new thread, named after the
   * parent, is started.
   */
  public void startThread() {
    doResetStatistics();
    stopThread();
    isAlive = true;
    thread = new Thread(this, "Poll:" + getParent().getName());
    thread.start();
  }

  public void stopThread() {
    isAlive = false;
    if (thread != null)
      thread.interrupt();
  }

  @Override
  public void run() {

    long stats = Clock.ticks() + 10000; // Start gathering statistics in 10 seconds

    // Stopping relies on the interrupt from stopThread ending any sleep, after which the loop
    // condition is checked again.
    while (isAlive && Thread.currentThread() == thread) {
      try {

        // Don't do anything while polling is disabled by the user.
        if (!getPollEnabled()) {
          // While disabled, dibs and the buckets keep their contents and the loop only rechecks
          // once a second.
          Thread.sleep(1000l);
          continue;
        }

        // Dibs are drained before the buckets, so new subscriptions are polled ahead of scheduled
        // polls.
        pollDibs();

        pollQueues();

        long sleep = computeSleep();
        if (sleep > 0)
          Thread.sleep(sleep);

        if (Clock.ticks() > stats) {
          checkBucketConfig();
          updateStats();
          stats = Clock.ticks() + 10000; // Next statistics update in 10 seconds
        }

      }
      catch(InterruptedException e) {
      }
      catch(Throwable e) {
        // Any other failure is printed and the loop continues; only isAlive, or a newer poll thread, ends it.
        e.printStackTrace();
      }
    }
  }

  /**
   * Each pollable is popped under the lock but polled outside it, so a slow doPoll does not block
   * subscribe or unsubscribe.
   */
  private void pollDibs() {
    for(;;)
    {
      BIPollable next;
      synchronized (lock) {
        if (dibs.empty())
          break;

        next = (BIPollable) dibs.pop();
        dibsPollTotal++;
      }
      envPoll(next);
    }
  }

  /**
   * Any Throwable from doPoll is logged and swallowed, and the duration is counted even when the
   * poll failed.
   */
  private void envPoll(BIPollable pollable) {
    long startTicks = Clock.ticks();
    try {
      if (pollable instanceof BIDdfPollable) {
        doPoll((BIDdfPollable)pollable);
      }
    }
    catch (Throwable e) {
      EnvironetLogging.coreMessage(this, "Error polling snmp device: " + e.getMessage());
    }    
    long endTicks = Clock.ticks();
    
    updateStatsForPoll(endTicks - startTicks);
  }
  
  /**
   * Running mean: polls of 30, 20 and 40 ms give 90 / 3 = 30 ms.
   */
  public void updateStatsForPoll(long duration) {
    totalPollCount++;
    totalPollTime += duration;
    average = (double) totalPollTime / totalPollCount;
    updateStats();
  }

  /**
   * Each call polls at most one pollable per bucket, and only from buckets that are due.
   */
  private void pollQueues() {
    pollQueue(fast);
    pollQueue(norm);
    pollQueue(slow);
  }

  private void pollQueue(Bucket bucket) {

    // A bucket due more than 5 ms from now is skipped, and its nextTicks stays as it is.
    if (bucket.nextTicks > Clock.ticks() + 5) // 5 allows for hiccups
      return;

    BIPollable pollable = null;
    int size = 0;
    synchronized (lock) {
      size = bucket.q.size();
      // Re-sorting can shrink q below index, so the index wraps to 0 at or past the size, and each
      // wrap counts as a finished cycle.
      if (size > 0) { // **NOTE:  size is used (not index) to be able to handle resorts that occur with poll frequency change
        if (bucket.index >= size) {
          bucket.index = 0;
          bucket.cycleTotal++; // cycle tracked here
        }
        if (bucket.index == 0) {
          bucket.pollCycleStart = Clock.ticks();
          bucket.pollCycleStop = 0;
        }
        pollable = (BIPollable) bucket.q.get(bucket.index);
        bucket.index++;
      }
      else {
        bucket.cycleTotal++; // make sure cycleTotal ticks
      }
    }
    long pollTime = 0;
    if (pollable != null) // Done outside of synchronized, as doPoll can hang
    {
      long startTime = Clock.ticks();
      envPoll(pollable);
      pollTime = Clock.ticks() - startTime;
      bucket.pollTotal++;
    }

    long rate = ((BRelTime)this.get(bucket.rateProp)).getMillis();
    // The sleep before this bucket's next poll spreads its rate across its members: rate 10000 ms,
    // 5 members and a 100 ms poll give 10000/5 - 100 = 1900 ms.
    long sleep = 1000; // default 1 second if bucket is empty
    if (size > 0) {
      sleep = (rate/size) - pollTime;
      if (bucket.index == size) {
        // Read full bucket - not necessarily sleep for the rate, but
        //  rate minus the time it took to complete the full cycle
        bucket.pollCycleStop = Clock.ticks();
        // After the last member the wait is the rate minus the actual cycle length; a 10000 ms
        // rate with an 8200 ms cycle gives 1800 ms, and a negative result makes the bucket due at
        // once.
        sleep = rate - (bucket.pollCycleStop - bucket.pollCycleStart);
      } else {
        // Not read full bucket yet - need to make sure we are within the MAX_POLL_SPAN
        if (((long)size)*sleep > MAX_POLL_SPAN) {
          // With 100 members at 1000 ms each, 100000 exceeds 60000, so the spacing becomes 60000 /
          // 99 = 606 ms.
          sleep = MAX_POLL_SPAN / (size - 1);
        }
      }
    }
    bucket.nextTicks = Clock.ticks() + sleep;
  }

  /**
   * Sleeps until the earliest due bucket, capped at 1 s; a zero or negative result makes run skip
   * sleeping.
   */
  private long computeSleep() {
    long mins = Clock.ticks();
    long sleep = 1000;
    sleep = Math.min(fast.nextTicks - mins, sleep);
    sleep = Math.min(norm.nextTicks - mins, sleep);
    sleep = Math.min(slow.nextTicks - mins, sleep);
    return sleep;
  }

  /**
   * Rebuilds all three queues under the lock from each pollable's current frequency; indexes are
   * kept, and pollQueue wraps any that now exceed the new size.
   */
  private void checkBucketConfig() {
    // re-sort for poll frequency changes
    synchronized(lock) {
      List<BIDdfPollable> newFast = new ArrayList<>();
      List<BIDdfPollable> newNorm = new ArrayList<>();
      List<BIDdfPollable> newSlow = new ArrayList<>();

      reSort(fast.q, newFast, newNorm, newSlow);
      reSort(norm.q, newFast, newNorm, newSlow);
      reSort(slow.q, newFast, newNorm, newSlow);
      fast.q = newFast;
      norm.q = newNorm;
      slow.q = newSlow;
    }
  }

  private static void reSort(List<BIDdfPollable> orig,
                             List<BIDdfPollable> newFast,
                             List<BIDdfPollable> newNorm,
                             List<BIDdfPollable> newSlow) {
    for (BIDdfPollable p : orig) {
      // Pollables that are not BIPollable go to slow; an unknown ordinal throws, and run's catch
      // logs it and keeps looping.
      switch (p instanceof BIPollable ? ((BIPollable) p).getPollFrequency().getOrdinal() : BPollFrequency.SLOW) {
        case BPollFrequency.FAST:
          newFast.add(p);
          break;
        case BPollFrequency.NORMAL:
          newNorm.add(p);
          break;
        case BPollFrequency.SLOW:
          newSlow.add(p);
          break;
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * Counters and bucket indexes go back to zero, but queue contents and dibs are kept.
   */
  public void doResetStatistics() {

    totalPollTime = 0;
    totalPollCount = 0;
    average = 0;
    statsCount = 0;

    dibsPollTotal = 0;
    dibsSizeTotal = 0;

    fast.reset();
    norm.reset();
    slow.reset();

    start = Clock.ticks();
    setStatisticsStart(Clock.time());

    updateStats();
  }

  private void updateStats() {

    long now = Clock.ticks();
    long uptime = now - start;
    // statsCount is incremented before toCount divides by it, so the divisor is at least 1.
    statsCount++;

    setAveragePoll(timeFormat.format(average));
    if (totalPollTime > 0)
      setBusyTime("" + (int)(100 * ((double)totalPollTime / (double)uptime)) + "% (" + duration(totalPollTime) + "/" + duration(uptime) + ")");
    setTotalPolls("" + count(totalPollCount) + " over " + duration(totalPollTime));

    setDibsPolls(toPollTotal(dibsPollTotal));
    setFastPolls(toPollTotal(fast.pollTotal));
    setNormalPolls(toPollTotal(norm.pollTotal));
    setSlowPolls(toPollTotal(slow.pollTotal));

    // The current size is reported before it is added to the running total, so the average covers
    // earlier updates only.
    setDibsCount(toCount(dibs.size(), dibsSizeTotal));
    dibsSizeTotal += dibs.size();
    setFastCount(toCount(fast.q.size(), fast.sizeTotal));
    fast.sizeTotal += fast.q.size();
    setNormalCount(toCount(norm.q.size(), norm.sizeTotal));
    norm.sizeTotal += norm.q.size();
    setSlowCount(toCount(slow.q.size(), slow.sizeTotal));
    slow.sizeTotal += slow.q.size();

    setFastCycleTime(toCycle(fast, uptime));
    setNormalCycleTime(toCycle(norm, uptime));
    setSlowCycleTime(toCycle(slow, uptime));
  }

  /**
   * bucketTotal 30 of 120 total polls gives "25% (30/120)"; with no polls yet it gives "-% (0/0)".
   */
  private String toPollTotal(int bucketTotal)  {

    StringBuilder s = new StringBuilder();
    if (totalPollCount == 0)
      s.append('-');
    else
      s.append((int)(100 * (double)bucketTotal / (double)totalPollCount));
    s.append("% (").append(count(bucketTotal)).append('/').append(count(totalPollCount)).append(')');

    return s.toString();
  }

  private String toCount(int current, int total) {

    return "current=" + current + " average=" + total / statsCount;
  }

  private String toCycle(Bucket bucket, long uptime) {

    // Mean cycle length is uptime divided by the cycles counted; empty buckets count one cycle per
    // due pass.
    return bucket.cycleTotal == 0 ? "-" : "average = " + (uptime / bucket.cycleTotal) + "ms";
  }

  private String count(int count) {

    // Values from 10000 up are shown in thousands: 12345 becomes "12k".
    return count < 10000 ? String.valueOf(count) : (count/1000) + "k";
  }

  private String duration(long duration) {

    // Durations from 10000 ms up are shown in whole seconds: 45000 becomes "45sec".
    return duration < 10000 ? duration + "ms" : duration/1000 + "sec";
  }

  /**
   * A subscription goes both onto dibs for an immediate poll and into one bucket for scheduled
   * polls, picked the same way as in reSort.
   */
  public void subscribe(BIDdfPollable pollable) {
    // Poll immediately for subscriptions
    synchronized(lock) {
      dibs.push(pollable);

      // add to appropriate queue for scheduled polls
      switch (pollable instanceof BIPollable ? ((BIPollable)pollable).getPollFrequency().getOrdinal() : BPollFrequency.SLOW) {
        case BPollFrequency.FAST:
          fast.q.add(pollable);
          break;
        case BPollFrequency.NORMAL:
          norm.q.add(pollable);
          break;
        case BPollFrequency.SLOW:
          slow.q.add(pollable);
          break;
        default:
          throw new IllegalStateException();
      }
    }
  }

  /**
   * Removes from dibs and then from the first bucket that holds the pollable.
   */
  public void unsubscribe(BIDdfPollable pollable) {
    synchronized(lock) {
      dibs.remove(pollable);
      if (!fast.remove(pollable))
        if (!norm.remove(pollable))
          slow.remove(pollable);
    }
  }

  /**
   * Per-frequency queue with its round-robin index, due time and counters; rateProp names the
   * scheduler property that gives the cycle length.
   */
  static class Bucket
  {
    Bucket(Property rateProp)
    {
      this.rateProp = rateProp;
    }

    Property rateProp;
    List<BIDdfPollable> q = new ArrayList<>();

    int index;
    /**
     * Clock ticks at which this bucket may next poll; 0 after reset, so it is due at once.
     */
    long nextTicks;

    int pollTotal;
    int sizeTotal;
    int cycleTotal;
    long pollCycleStart;
    long pollCycleStop;

    boolean remove(BIDdfPollable p)
    {
      return q.remove(p);
    }

    void reset()
    {
      // pollCycleStart and pollCycleStop are not cleared; the next pass at index 0 sets them
      // again.
      index = 0;
      nextTicks = 0;
      pollTotal = 0;
      sizeTotal = 0;
      cycleTotal = 0;
    }
  }
}
