// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control;

import javax.baja.status.BStatusEnum;
import javax.baja.sys.BIEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnumPoint extends BControlPoint implements BIEnum {
    public static final Property out = newProperty(0, new BStatusEnum(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnumPoint.class);

    public BStatusEnum getOut() {
        return (BStatusEnum) get(out);
    }
}
