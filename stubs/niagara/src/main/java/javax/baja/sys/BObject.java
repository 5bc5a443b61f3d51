// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

/** Root of every object of the component model. */
public abstract class BObject {
    public Type getType() {
        return Sys.loadType(getClass());
    }

    public String toString(Context cx) {
        return toString();
    }
}
