// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A point: its value comes in through its proxy extension and is held in the subclass's "out" slot. */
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
}
