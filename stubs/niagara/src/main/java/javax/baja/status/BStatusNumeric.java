// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusNumeric extends BStatusValue {
    public static final Property value = newProperty(0, 0d, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

    public BStatusNumeric() {
    }

    public BStatusNumeric(double value, BStatus status) {
        setValue(value);
        setStatus(status);
    }

    public double getNumeric() {
        return getDouble(value);
    }

    public void setValue(double v) {
        setDouble(value, v, null);
    }

    @Override
    public BValue getValueValue() {
        return get(value);
    }
}
