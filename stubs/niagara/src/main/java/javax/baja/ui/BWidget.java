// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.ui;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

/** A user-interface element; a station has none. */
public class BWidget extends BComponent {
    /** The shell this widget is in, or null. */
    public BWidgetShell getShell() {
        for (BComplex c = this; c != null; c = c.getParent()) {
            if (c instanceof BWidgetShell) {
                return (BWidgetShell) c;
            }
        }
        return null;
    }
}
