// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** An enumerated value: an ordinal and its tag. */
public abstract class BEnum extends BValue {
    public abstract int getOrdinal();

    public abstract String getTag();

    @Override
    public String toString() {
        return getTag();
    }
}
