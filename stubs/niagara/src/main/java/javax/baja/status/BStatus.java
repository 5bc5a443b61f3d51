// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;

/** Status flags of a value or component, with optional facets. No flag set is "ok". */
public final class BStatus extends BValue {
    private static final int DISABLED = 0x01;
    private static final int FAULT = 0x02;
    private static final int DOWN = 0x04;
    private static final int ALARM = 0x08;
    private static final int STALE = 0x10;
    private static final int NULL = 0x40;
    private static final int UNACKED_ALARM = 0x80;
    private static final String[] NAMES = {"disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm"};

    public static final BStatus ok = new BStatus(0, BFacets.NULL);
    public static final BStatus disabled = new BStatus(DISABLED, BFacets.NULL);
    public static final BStatus fault = new BStatus(FAULT, BFacets.NULL);
    public static final BStatus down = new BStatus(DOWN, BFacets.NULL);
    public static final BStatus alarm = new BStatus(ALARM, BFacets.NULL);
    /**
     * Unlike the Niagara class, there are no stale, overridden or null constants and no isStale,
     * isOverridden or isNull methods here, though bits 0x10 and 0x40 still count in isValid.
     */
    public static final BStatus unackedAlarm = new BStatus(UNACKED_ALARM, BFacets.NULL);

    private final int bits;
    private final BFacets facets;

    private BStatus(int bits, BFacets facets) {
        this.bits = bits;
        this.facets = facets;
    }

    public static BStatus make(int bits, BFacets facets) {
        BFacets f = facets == null ? BFacets.NULL : facets;
        return bits == 0 && f.equals(BFacets.NULL) ? ok : new BStatus(bits, f);
    }

    public int getBits() {
        return bits;
    }

    public BFacets getFacets() {
        return facets;
    }

    public boolean isAlarm() {
        return (bits & ALARM) != 0;
    }

    public boolean isUnackedAlarm() {
        return (bits & UNACKED_ALARM) != 0;
    }

    /** Not disabled, fault, down, stale or null. */
    public boolean isValid() {
        return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BStatus && ((BStatus) o).bits == bits && ((BStatus) o).facets.equals(facets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bits, facets);
    }

    @Override
    public String toString() {
        List<String> set = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            if ((bits & (1 << i)) != 0) {
                set.add(NAMES[i]);
            }
        }
        return "{" + (set.isEmpty() ? "ok" : String.join(",", set)) + "}";
    }
}
