// Stand-in of the station API, written for this project.
package javax.baja.bacnet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's BACnet network: whether it runs, how often it polls, the object id of the
 * station's own BACnet device, its network number, and the host's network adapter it uses. The
 * stand-in has no BACnet stack; its status tells whether the network could run: disabled, ok, or
 * fault when no adapter is chosen or the chosen one is not among this host's adapters.
 */
public class BBacnetNetwork extends BComponent {
    public static final Property enabled = newProperty(0, false, null);
    public static final Property pollFrequency = newProperty(0, BRelTime.makeSeconds(5), null);
    public static final Property objectId = newProperty(0, 0, null);
    public static final Property networkNumber = newProperty(0, 1, null);
    public static final Property adapter = newProperty(0, "", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BBacnetNetwork.class);

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public BRelTime getPollFrequency() { return (BRelTime) get(pollFrequency); }
    public void setPollFrequency(BRelTime v) { set(pollFrequency, v, null); }
    public int getObjectId() { return getInt(objectId); }
    public void setObjectId(int v) { setInt(objectId, v, null); }
    public int getNetworkNumber() { return getInt(networkNumber); }
    public void setNetworkNumber(int v) { setInt(networkNumber, v, null); }
    public String getAdapter() { return getString(adapter); }
    public void setAdapter(String v) { setString(adapter, v, null); }

    /** Names of this host's network adapters that are up. */
    public List<String> getAdapters() {
        List<String> names = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    names.add(networkInterface.getName());
                }
            }
        } catch (SocketException e) {
            // no adapters to offer
        }
        Collections.sort(names);
        return names;
    }

    /** disabled, ok or fault. */
    public String getStatus() {
        // The status is plain text worked out afresh on each call. On a real network it is a
        // stored BStatus value.
        if (!getEnabled()) {
            return "disabled";
        }
        return getFaultCause().isEmpty() ? "ok" : "fault";
    }

    /** Why the enabled network cannot run; empty when it can, or when it is disabled. */
    public String getFaultCause() {
        if (!getEnabled()) {
            return "";
        }
        if (getAdapter().isEmpty()) {
            return "No network adapter is chosen.";
        }
        if (!getAdapters().contains(getAdapter())) {
            return "The network adapter " + getAdapter() + " is not on this host.";
        }
        return "";
    }
}
