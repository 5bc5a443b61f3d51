// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.bacnet.stack.network;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A BACnet network port, with the id the stack numbers it by; its poll service is among its children. */
public class BNetworkPort extends BComponent {
    public static final Property portId = newProperty(0, 0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BNetworkPort.class);

    public int getPortId() {
        return getInt(portId);
    }

    public void setPortId(int v) {
        setInt(portId, v, null);
    }
}
