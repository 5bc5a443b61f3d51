// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusBoolean extends BStatusValue {
    public static final Property value = newProperty(0, false, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStatusBoolean.class);

    public BStatusBoolean() {
    }

    public BStatusBoolean(boolean value, BStatus status) {
        setBoolean(BStatusBoolean.value, value, null);
        setStatus(status);
    }

    public boolean getBoolean() {
        return getBoolean(value);
    }

    @Override
    public BValue getValueValue() {
        return get(value);
    }
}
