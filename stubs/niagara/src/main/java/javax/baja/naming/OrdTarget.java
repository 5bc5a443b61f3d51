// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

import javax.baja.sys.BObject;

/** What an ORD resolved to. */
public final class OrdTarget {
    private final BObject target;

    OrdTarget(BObject target) {
        this.target = target;
    }

    public BObject get() {
        return target;
    }
}
