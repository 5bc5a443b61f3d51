// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A device of a driver network, with a status and a ping health. */
public abstract class BDevice extends BComponent {
    public static final Property status = newProperty(0, BStatus.ok, null);
    public static final Property health = newProperty(0, new BHealth(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BDevice.class);

    public abstract Type getNetworkType();

    public BStatus getStatus() {
        return (BStatus) get(status);
    }

    public BHealth getHealth() {
        return (BHealth) get(health);
    }

    /** Status from the device's "enabled" slot (when it has one) and its health. */
    public void updateStatus() {
        BValue enabled = get("enabled");
        BStatus next = BStatus.ok;
        // This stub sets only disabled or down and replaces the whole status; Niagara's device
        // status also carries fault and the network's status.
        if (enabled instanceof BBoolean && !((BBoolean) enabled).getBoolean()) {
            next = BStatus.disabled;
        } else if (getHealth().getDown()) {
            next = BStatus.down;
        }
        set(status, next, null);
    }

    /** A plain device has nothing to ping; drivers override this. */
    public void doPing() throws Exception {
    }
}
