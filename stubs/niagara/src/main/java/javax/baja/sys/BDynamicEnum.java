// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import java.util.Objects;

/** An enum value with its own range of tags. */
public final class BDynamicEnum extends BEnum {
    public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.DEFAULT);

    private final int ordinal;
    private final BEnumRange range;

    private BDynamicEnum(int ordinal, BEnumRange range) {
        this.ordinal = ordinal;
        this.range = range == null ? BEnumRange.DEFAULT : range;
    }

    public static BDynamicEnum make(int ordinal, BEnumRange range) {
        return new BDynamicEnum(ordinal, range);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public String getTag() {
        return range.getTag(ordinal);
    }

    public BEnumRange getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BDynamicEnum && ((BDynamicEnum) o).ordinal == ordinal && ((BDynamicEnum) o).range.equals(range);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ordinal, range);
    }
}
