// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/** The machine a station runs on. */
public final class BHost extends BObject {
    private final String name;

    public BHost(String name) {
        this.name = name;
    }

    public String getNavDisplayName(Context cx) {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
