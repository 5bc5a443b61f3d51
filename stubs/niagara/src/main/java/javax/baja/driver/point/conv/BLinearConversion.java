// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.point.conv;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** point value = device value * scale + offset. */
public class BLinearConversion extends BProxyConversion {
    public static final Property scale = newProperty(0, 1d, null);
    public static final Property offset = newProperty(0, 0d, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BLinearConversion.class);

    public BLinearConversion() {
    }

    public BLinearConversion(double scale, double offset) {
        setDouble(BLinearConversion.scale, scale, null);
        setDouble(BLinearConversion.offset, offset, null);
    }

    /** Numeric values are scaled; other kinds are left as they are. */
    public void convertDeviceToProxy(BProxyExt ext, BStatusValue deviceValue, BStatusValue proxyValue) {
        if (deviceValue instanceof BStatusNumeric && proxyValue instanceof BStatusNumeric) {
            double v = ((BStatusNumeric) deviceValue).getNumeric();
            ((BStatusNumeric) proxyValue).setValue(v * getDouble(scale) + getDouble(offset));
            proxyValue.setStatus(deviceValue.getStatus());
        }
    }
}
