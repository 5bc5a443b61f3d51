// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.sys;

import javax.baja.space.BComponentSpace;
import javax.baja.util.BFolder;

/**
 * Root of a station's tree, with the folders /Services and /Drivers. start() makes it the local
 * station and runs the lifecycle: started() on every component, parents first, then
 * stationStarted(), then atSteadyState().
 */
public class BStation extends BComponent {
    public static final Property stationName = newProperty(0, "station", null);
    /** Slot names match the station folders, hence the capitals. */
    public static final Property Services = newProperty(0, new BFolder(), null);
    public static final Property Drivers = newProperty(0, new BFolder(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BStation.class);

    private final BComponentSpace space = new BComponentSpace(this);

    public String getStationName() {
        return getString(stationName);
    }

    public void setStationName(String v) {
        setString(stationName, v, null);
    }

    public BComponent getServices() {
        return (BComponent) get(Services);
    }

    public BComponent getDrivers() {
        return (BComponent) get(Drivers);
    }

    public BComponentSpace getComponentSpace() {
        return space;
    }

    public void start() {
        Sys.setStation(this);
        startTree();
        walk(c -> c.call("stationStarted", c::stationStarted));
        walk(c -> c.call("atSteadyState", c::atSteadyState));
    }

    public void stop() {
        stopTree();
    }
}
