// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A value with its status; each subclass has a "value" property. */
public abstract class BStatusValue extends BStruct {
    public static final Property status = newProperty(0, BStatus.ok, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStatusValue.class);

    public BStatus getStatus() {
        return (BStatus) get(status);
    }

    public void setStatus(BStatus v) {
        set(status, v, null);
    }

    public abstract BValue getValueValue();

    @Override
    public String toString() {
        return getValueValue() + " " + getStatus();
    }
}
