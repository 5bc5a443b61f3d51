// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import javax.baja.sys.BFrozenEnum;

/** State of an alarm source. */
public final class BSourceState extends BFrozenEnum {
    public static final BSourceState normal = new BSourceState(0, "normal");
    public static final BSourceState offnormal = new BSourceState(1, "offnormal");
    public static final BSourceState fault = new BSourceState(2, "fault");
    public static final BSourceState alert = new BSourceState(3, "alert");

    private BSourceState(int ordinal, String tag) {
        super(ordinal, tag);
    }
}
