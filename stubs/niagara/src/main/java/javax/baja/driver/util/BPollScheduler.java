// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.util;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Polls pollables at three rates. This base keeps the settings, the enable switch and the
 * statistics slots, and runs run() on a thread of its own while it is started; subclasses supply
 * the polling loop in run().
 */
public class BPollScheduler extends BComponent implements Runnable {
    public static final Property pollEnabled = newProperty(0, true, null);
    public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
    public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
    public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
    public static final Property statisticsStart = newProperty(Flags.READONLY, BAbsTime.NULL, null);
    public static final Property averagePoll = newProperty(Flags.READONLY, "", null);
    public static final Property busyTime = newProperty(Flags.READONLY, "", null);
    public static final Property totalPolls = newProperty(Flags.READONLY, "", null);
    public static final Property dibsPolls = newProperty(Flags.READONLY, "", null);
    public static final Property fastPolls = newProperty(Flags.READONLY, "", null);
    public static final Property normalPolls = newProperty(Flags.READONLY, "", null);
    public static final Property slowPolls = newProperty(Flags.READONLY, "", null);
    public static final Property dibsCount = newProperty(Flags.READONLY, "", null);
    public static final Property fastCount = newProperty(Flags.READONLY, "", null);
    public static final Property normalCount = newProperty(Flags.READONLY, "", null);
    public static final Property slowCount = newProperty(Flags.READONLY, "", null);
    public static final Property fastCycleTime = newProperty(Flags.READONLY, "", null);
    public static final Property normalCycleTime = newProperty(Flags.READONLY, "", null);
    public static final Property slowCycleTime = newProperty(Flags.READONLY, "", null);

    public static final Action enable = newAction(0, null);
    public static final Action disable = newAction(0, null);
    public static final Action resetStatistics = newAction(0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPollScheduler.class);

    public boolean getPollEnabled() {
        return getBoolean(pollEnabled);
    }

    public void doEnable() {
        setBoolean(pollEnabled, true, null);
    }

    public void doDisable() {
        setBoolean(pollEnabled, false, null);
    }

    public void doResetStatistics() {
        // Only the start time is reset here, so the counter and cycle-time slots keep their
        // values; Niagara's resetStatistics clears the statistics as well.
        setStatisticsStart(Clock.time());
    }

    private volatile Thread thread;

    @Override
    public void started() throws Exception {
        super.started();
        startThread();
    }

    @Override
    public void stopped() throws Exception {
        stopThread();
        super.stopped();
    }

    /** Starts the polling thread, which runs run(). */
    public void startThread() {
        Thread t = new Thread(this, "Poll:" + (getParent() == null ? "scheduler" : getParent().getName()));
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops the polling thread (interrupts it; run() is expected to end). */
    public void stopThread() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * This empty body means the stub never polls, and its thread ends as soon as it starts.
     * Niagara's scheduler runs the poll cycles itself and calls doPoll on each pollable subscribed
     * to it.
     */
    @Override
    public void run() {
    }

    public void setStatisticsStart(BAbsTime v) {
        set(statisticsStart, v, null);
    }

    public void setAveragePoll(String v) {
        setString(averagePoll, v, null);
    }

    public void setBusyTime(String v) {
        setString(busyTime, v, null);
    }

    public void setTotalPolls(String v) {
        setString(totalPolls, v, null);
    }

    public void setDibsPolls(String v) {
        setString(dibsPolls, v, null);
    }

    public void setFastPolls(String v) {
        setString(fastPolls, v, null);
    }

    public void setNormalPolls(String v) {
        setString(normalPolls, v, null);
    }

    public void setSlowPolls(String v) {
        setString(slowPolls, v, null);
    }

    public void setDibsCount(String v) {
        setString(dibsCount, v, null);
    }

    public void setFastCount(String v) {
        setString(fastCount, v, null);
    }

    public void setNormalCount(String v) {
        setString(normalCount, v, null);
    }

    public void setSlowCount(String v) {
        setString(slowCount, v, null);
    }

    public void setFastCycleTime(String v) {
        setString(fastCycleTime, v, null);
    }

    public void setNormalCycleTime(String v) {
        setString(normalCycleTime, v, null);
    }

    public void setSlowCycleTime(String v) {
        setString(slowCycleTime, v, null);
    }
}
