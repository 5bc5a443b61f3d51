// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A driver's proxy extension: readings from the device become the parent point's "out" value. */
public class BProxyExt extends BAbstractProxyExt {
    public static final Property conversion = newProperty(0, new BLinearConversion(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BProxyExt.class);

    public BProxyConversion getConversion() {
        return (BProxyConversion) get(conversion);
    }

    public void setConversion(BProxyConversion v) {
        set(conversion, v, null);
    }

    public BControlPoint getParentPoint() {
        BComplex parent = getParent();
        return parent instanceof BControlPoint ? (BControlPoint) parent : null;
    }

    public BDevice getDevice() {
        for (BComplex c = getParent(); c != null; c = c.getParent()) {
            if (c instanceof BDevice) {
                return (BDevice) c;
            }
        }
        return null;
    }

    /**
     * Copies the reading into the parent point's "out" slot when that slot holds the same kind of
     * value; a valid reading in the point's units, through the linear conversion.
     */
    public void readOk(BStatusValue value) {
        BControlPoint point = getParentPoint();
        Property out = point == null ? null : point.getProperty("out");
        if (value != null && out != null) {
            BValue current = point.get(out);
            if (current != null && current.getClass() == value.getClass()) {
                BStatusValue converted = (BStatusValue) value.newCopy();
                // Only a linear conversion is applied, and only to a valid reading; other
                // conversions pass the value unchanged, whereas Niagara's proxy extension uses
                // whatever conversion is set.
                if (value.getStatus().isValid() && getConversion() instanceof BLinearConversion) {
                    ((BLinearConversion) getConversion()).convertDeviceToProxy(this, value, converted);
                }
                point.set(out, converted, null);
            }
        }
    }
}
