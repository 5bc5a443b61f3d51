// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A point: its value comes in through its proxy extension and is held in the "out" slot (the
 * subclass's, or a dynamic one); each change of it goes to the point's extensions.
 */
public class BControlPoint extends BComponent {
    public static final Property proxyExt = newProperty(0, new BAbstractProxyExt(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BControlPoint.class);

    public BAbstractProxyExt getProxyExt() {
        return (BAbstractProxyExt) get(proxyExt);
    }

    @Override
    public void changed(Property property, Context cx) {
        BValue out = get("out");
        // Extensions are told here on every change of out; in Niagara they are run when the point
        // executes.
        if ("out".equals(property.getName()) && out instanceof BStatusValue) {
            for (BPointExtension extension : getChildren(BPointExtension.class)) {
                extension.onExecute((BStatusValue) out, cx);
            }
        }
    }
}
