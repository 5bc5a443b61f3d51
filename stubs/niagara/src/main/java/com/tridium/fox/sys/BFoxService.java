// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.fox.sys;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The service clients connect to; it lists the open connections. */
public class BFoxService extends BComponent {
    public static final Property serverConnections = newProperty(0, new BServerConnections(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BFoxService.class);

    public BServerConnections getServerConnections() {
        return (BServerConnections) get(serverConnections);
    }
}
