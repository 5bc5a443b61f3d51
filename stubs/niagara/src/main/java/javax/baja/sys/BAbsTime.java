// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.time.Instant;

/** A point in time in milliseconds since 1970; 0 is NULL ("no time"), also returned by make(0). */
public final class BAbsTime extends BValue {
    public static final BAbsTime NULL = new BAbsTime(0L);

    private final long millis;

    private BAbsTime(long millis) {
        this.millis = millis;
    }

    public static BAbsTime make(long millis) {
        return millis == 0L ? NULL : new BAbsTime(millis);
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BAbsTime && ((BAbsTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return millis == 0L ? "null" : Instant.ofEpochMilli(millis).toString();
    }
}
