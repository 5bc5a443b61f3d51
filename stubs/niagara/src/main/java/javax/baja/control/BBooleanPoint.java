// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanPoint extends BControlPoint implements BIBoolean {
    public static final Property out = newProperty(0, new BStatusBoolean(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BBooleanPoint.class);

    public BStatusBoolean getOut() {
        return (BStatusBoolean) get(out);
    }
}
