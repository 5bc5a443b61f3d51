// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.workbench;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;

/** The shell of the operator tool. A station runs without one: there is no application. */
public class BWbShell extends BWidgetShell {
    public static BWbShell getWbShell(BWidget widget) {
        for (BComplex c = widget; c != null; c = c.getParent()) {
            if (c instanceof BWbShell) {
                return (BWbShell) c;
            }
        }
        return null;
    }

    public static BWidgetApplication getApplication() {
        return null;
    }

    /** The ORD of what the shell shows; none here. */
    public BOrd getActiveOrd() {
        // This stub always gives null, where the operator tool's shell gives the ORD of the view
        // it shows.
        return null;
    }
}
