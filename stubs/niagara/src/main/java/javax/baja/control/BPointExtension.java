// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** An extension of a point: a child the point tells each time its value or status changes. */
public abstract class BPointExtension extends BComponent {
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPointExtension.class);

    /** The point this extension belongs to, or null when its parent is not a point. */
    public BControlPoint getParentPoint() {
        return getParent() instanceof BControlPoint ? (BControlPoint) getParent() : null;
    }

    /** Called with the point's new value and status (its "out" slot). */
    public abstract void onExecute(BStatusValue out, Context cx);
}
