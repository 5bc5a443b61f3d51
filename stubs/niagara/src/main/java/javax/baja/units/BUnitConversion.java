// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.units;

import javax.baja.sys.BFrozenEnum;

/** Which unit system values are shown in: none (as configured), metric or english. */
public final class BUnitConversion extends BFrozenEnum {
    public static final BUnitConversion none = new BUnitConversion(0, "none");
    public static final BUnitConversion metric = new BUnitConversion(1, "metric");
    public static final BUnitConversion english = new BUnitConversion(2, "english");

    private static final BUnitConversion[] ALL = {none, metric, english};

    private BUnitConversion(int ordinal, String tag) {
        super(ordinal, tag);
    }

    public static BUnitConversion make(String tag) {
        for (BUnitConversion c : ALL) {
            if (c.getTag().equals(tag)) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unknown unit conversion: " + tag);
    }
}
