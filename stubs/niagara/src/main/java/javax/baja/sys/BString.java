// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** A string slot value; null is kept as the empty string. */
public final class BString extends BValue {
    public static final BString DEFAULT = new BString("");

    private final String value;

    private BString(String value) {
        this.value = value;
    }

    public static BString make(String value) {
        return value == null || value.isEmpty() ? DEFAULT : new BString(value);
    }

    public String getString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BString && ((BString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
