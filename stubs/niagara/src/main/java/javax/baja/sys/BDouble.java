// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

public final class BDouble extends BValue {
    public static final BDouble NaN = new BDouble(Double.NaN);
    public static final BDouble POSITIVE_INFINITY = new BDouble(Double.POSITIVE_INFINITY);
    public static final BDouble NEGATIVE_INFINITY = new BDouble(Double.NEGATIVE_INFINITY);

    private final double value;

    private BDouble(double value) {
        this.value = value;
    }

    public static BDouble make(double value) {
        return new BDouble(value);
    }

    public double getDouble() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BDouble && Double.compare(((BDouble) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        // There is no toString(Context) here, so precision and units facets are ignored, unlike
        // Niagara.
        return String.valueOf(value);
    }
}
