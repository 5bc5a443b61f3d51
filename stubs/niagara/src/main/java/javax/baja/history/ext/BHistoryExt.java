// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.history.ext;

import java.util.Objects;

import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.history.BHistory;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The history extension of a point: while enabled and running, it writes the point's value and
 * status to its history in the station's history service, "/station name/history name" (the
 * point's name when no history name is set). A record is written when the extension starts, when
 * a numeric value moves by at least the change tolerance from the last record (any change for
 * other values; an infinite tolerance writes none), when the status changes, and every interval
 * whatever the value (a zero interval writes none). A history deleted meanwhile is started anew.
 */
public class BHistoryExt extends BPointExtension {
    public static final Property enabled = newProperty(0, false, null);
    /**
     * An empty name stands for the point's own name (see getHistoryId), while Niagara's history
     * extensions default this property to a format that names the parent point.
     */
    public static final Property historyName = newProperty(0, "", null);
    public static final Property changeTolerance = newProperty(0, Double.POSITIVE_INFINITY, null);
    public static final Property interval = newProperty(0, BRelTime.make(15L * 60L * 1000L), null);
    public static final Property capacity = newProperty(0, 40000, null);
    public static final Property unlimitedCapacity = newProperty(0, false, null);
    public static final Action collect = newAction(0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHistoryExt.class);

    /** Counts the starts and stops, so a collection scheduled before the last one is dropped. */
    private int generation;
    private volatile BHistory history;
    private volatile String faultCause = "";

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public String getHistoryName() { return getString(historyName); }
    public void setHistoryName(String v) { setString(historyName, v, null); }
    public double getChangeTolerance() { return getDouble(changeTolerance); }
    public void setChangeTolerance(double v) { setDouble(changeTolerance, v, null); }
    public BRelTime getInterval() { return (BRelTime) get(interval); }
    public void setInterval(BRelTime v) { set(interval, v, null); }
    public int getCapacity() { return getInt(capacity); }
    public void setCapacity(int v) { setInt(capacity, v, null); }
    public boolean getUnlimitedCapacity() { return getBoolean(unlimitedCapacity); }
    public void setUnlimitedCapacity(boolean v) { setBoolean(unlimitedCapacity, v, null); }

    /** The id of the history this extension writes. */
    public String getHistoryId() {
        String name = getHistoryName();
        if ((name == null || name.trim().isEmpty()) && getParentPoint() != null) {
            name = getParentPoint().getName();
        }
        String station = Sys.getStation() == null ? "station" : Sys.getStation().getStationName();
        return "/" + station + "/" + name;
    }

    /** The history being written, or null while the extension is disabled, stopped or in fault. */
    public BHistory getHistory() {
        return history;
    }

    /** ok while writing, disabled when not enabled, fault when it cannot write (see getFaultCause). */
    public BStatus getStatus() {
        if (!getEnabled()) {
            return BStatus.disabled;
        }
        return faultCause.isEmpty() ? BStatus.ok : BStatus.fault;
    }

    public String getFaultCause() {
        return faultCause;
    }

    @Override
    public void started() throws Exception {
        restart();
    }

    @Override
    public synchronized void stopped() throws Exception {
        generation++;
        history = null;
    }

    @Override
    public void changed(Property property, Context cx) {
        if (isRunning()) {
            restart();
        }
    }

    @Override
    public void onExecute(BStatusValue out, Context cx) {
        BHistory current = getCurrentHistory();
        if (current != null && isRunning() && differs(current.getLastRecord(), out)) {
            current.append(new BHistoryRecord(Clock.time(), out));
        }
    }

    /** Writes the point's current value; then schedules the next collection. */
    public void doCollect(BInteger scheduledGeneration) {
        synchronized (this) {
            if (scheduledGeneration.getInt() != generation) {
                return;
            }
        }
        BStatusValue out = getOut();
        BHistory current = getCurrentHistory();
        if (current != null && out != null) {
            current.append(new BHistoryRecord(Clock.time(), out));
        }
        schedule(scheduledGeneration.getInt());
    }

    private void restart() {
        int started;
        synchronized (this) {
            started = ++generation;
            history = null;
            faultCause = "";
            if (!getEnabled()) {
                return;
            }
            BStatusValue out = getOut();
            if (out == null) {
                faultCause = "The point has no value to record.";
                return;
            }
            try {
                BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
                history = service.makeHistory(getHistoryId(), getParentPoint(), getCapacity(), getUnlimitedCapacity());
            } catch (ServiceNotFoundException e) {
                faultCause = "The station has no history service.";
                return;
            }
            if (differs(history.getLastRecord(), out)) {
                history.append(new BHistoryRecord(Clock.time(), out));
            }
        }
        schedule(started);
    }

    /** The history being written; one deleted from the service meanwhile is started anew. */
    private synchronized BHistory getCurrentHistory() {
        if (history != null) {
            BHistoryService service = (BHistoryService) Sys.getService(BHistoryService.TYPE);
            if (service.getHistory(history.getId()) != history) {
                history = service.makeHistory(history.getId(), getParentPoint(), getCapacity(), getUnlimitedCapacity());
            }
        }
        return history;
    }

    private void schedule(int scheduledGeneration) {
        BRelTime every = getInterval();
        if (every != null && every.getMillis() > 0L) {
            Clock.schedule(this, every, collect, BInteger.make(scheduledGeneration));
        }
    }

    private BStatusValue getOut() {
        BControlPoint point = getParentPoint();
        BValue out = point == null ? null : point.get("out");
        return out instanceof BStatusValue ? (BStatusValue) out : null;
    }

    private boolean differs(BHistoryRecord last, BStatusValue out) {
        if (last == null) {
            return true;
        }
        BStatusValue recorded = last.getValue();
        if (!recorded.getStatus().equals(out.getStatus())) {
            return true;
        }
        if (recorded instanceof BStatusNumeric && out instanceof BStatusNumeric) {
            double change = Math.abs(((BStatusNumeric) out).getNumeric() - ((BStatusNumeric) recorded).getNumeric());
            return change >= getChangeTolerance();
        }
        return !Objects.equals(String.valueOf(recorded.getValueValue()), String.valueOf(out.getValueValue()));
    }
}
