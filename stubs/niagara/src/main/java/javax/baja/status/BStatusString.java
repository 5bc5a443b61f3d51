// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusString extends BStatusValue {
    public static final Property value = newProperty(0, "", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStatusString.class);

    public BStatusString() {
    }

    public BStatusString(String value, BStatus status) {
        setString(BStatusString.value, value, null);
        setStatus(status);
    }

    public String getValue() {
        return getString(value);
    }

    @Override
    public BValue getValueValue() {
        return get(value);
    }
}
