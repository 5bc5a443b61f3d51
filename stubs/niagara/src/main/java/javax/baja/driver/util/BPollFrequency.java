// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.util;

import javax.baja.sys.BFrozenEnum;

/** fast, normal or slow; the int constants are the ordinals. */
public final class BPollFrequency extends BFrozenEnum {
    public static final int FAST = 0;
    public static final int NORMAL = 1;
    public static final int SLOW = 2;

    public static final BPollFrequency fast = new BPollFrequency(FAST, "fast");
    public static final BPollFrequency normal = new BPollFrequency(NORMAL, "normal");
    public static final BPollFrequency slow = new BPollFrequency(SLOW, "slow");

    private BPollFrequency(int ordinal, String tag) {
        super(ordinal, tag);
    }
}
