// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Whether a device answered its last ping. */
public class BHealth extends BStruct {
    public static final Property down = newProperty(0, false, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHealth.class);

    public boolean getDown() {
        return getBoolean(down);
    }
}
