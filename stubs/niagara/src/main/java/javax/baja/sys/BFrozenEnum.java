// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** An enum whose values are fixed constants of its class; they compare by identity. */
public abstract class BFrozenEnum extends BEnum {
    private final int ordinal;
    private final String tag;

    protected BFrozenEnum(int ordinal, String tag) {
        this.ordinal = ordinal;
        this.tag = tag;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public String getTag() {
        return tag;
    }
}
