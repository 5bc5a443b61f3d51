// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

public final class BBoolean extends BValue {
    public static final BBoolean TRUE = new BBoolean(true);
    public static final BBoolean FALSE = new BBoolean(false);

    private final boolean value;

    private BBoolean(boolean value) {
        this.value = value;
    }

    public static BBoolean make(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
