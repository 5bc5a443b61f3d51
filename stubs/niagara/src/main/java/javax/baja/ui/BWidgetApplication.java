// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.ui;

import javax.baja.sys.BObject;

/** A user-interface application and its open shells. */
public class BWidgetApplication extends BObject {
    public BWidgetShell[] getShells() {
        // This stub always gives no shells, where a running user-interface application lists the
        // shells it has open.
        return new BWidgetShell[0];
    }
}
