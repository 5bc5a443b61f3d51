// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.registry;

import javax.baja.sys.Type;

/** Registry entry of a type. */
public abstract class TypeInfo {
    protected TypeInfo() {
    }

    public abstract Type getType();
}
