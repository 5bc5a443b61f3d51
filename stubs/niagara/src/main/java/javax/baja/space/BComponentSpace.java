// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.space;

import javax.baja.naming.BHost;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/** The component tree of a station, on the host it runs on. */
public final class BComponentSpace extends BObject {
    private final BComponent root;
    private final BHost host = new BHost(Sys.getLocalHost().getHostName());

    public BComponentSpace(BComponent root) {
        this.root = root;
    }

    public BComponent getRootComponent() {
        return root;
    }

    public BHost getHost() {
        return host;
    }
}
