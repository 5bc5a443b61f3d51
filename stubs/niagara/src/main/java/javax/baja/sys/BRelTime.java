// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A duration in milliseconds. */
public final class BRelTime extends BValue {
    public static final BRelTime DEFAULT = new BRelTime(0L);

    private final long millis;

    private BRelTime(long millis) {
        this.millis = millis;
    }

    public static BRelTime make(long millis) {
        return millis == 0L ? DEFAULT : new BRelTime(millis);
    }

    public static BRelTime makeSeconds(int seconds) {
        return make(seconds * 1000L);
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BRelTime && ((BRelTime) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return millis + "ms";
    }
}
