// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.history;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;

/** One record of a history: the time it was written and the point's value and status then. */
public final class BHistoryRecord extends BObject {
    private final BAbsTime timestamp;
    private final BStatusValue value;

    /** Keeps a copy of the value, so later changes of the point do not reach the record. */
    public BHistoryRecord(BAbsTime timestamp, BStatusValue value) {
        this.timestamp = timestamp;
        this.value = (BStatusValue) value.newCopy();
    }

    public BAbsTime getTimestamp() {
        return timestamp;
    }

    /** A copy of the recorded value and status. */
    public BStatusValue getValue() {
        return (BStatusValue) value.newCopy();
    }

    public BStatus getStatus() {
        return value.getStatus();
    }

    @Override
    public String toString() {
        return timestamp + " " + value;
    }
}
