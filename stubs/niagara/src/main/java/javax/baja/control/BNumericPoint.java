// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericPoint extends BControlPoint implements BINumeric {
    public static final Property out = newProperty(0, new BStatusNumeric(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNumericPoint.class);

    public BStatusNumeric getOut() {
        return (BStatusNumeric) get(out);
    }
}
