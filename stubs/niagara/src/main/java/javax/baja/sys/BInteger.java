// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

public final class BInteger extends BValue {
    private final int value;

    private BInteger(int value) {
        this.value = value;
    }

    public static BInteger make(int value) {
        return new BInteger(value);
    }

    public int getInt() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BInteger && ((BInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
