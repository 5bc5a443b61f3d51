// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.registry;

import javax.baja.sys.Type;

/** Finds types by spec "module:Name"; unknown specs throw TypeNotFoundException. */
public abstract class Registry {
    protected Registry() {
    }

    public abstract Type getType(String typeSpec);
}
