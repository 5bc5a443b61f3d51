// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.bacnet.stack.network;

import javax.baja.sys.BComponent;

/** A BACnet network port; compile-only shell. */
public class BNetworkPort extends BComponent {
    public int getPortId() {
        return 0;
    }
}
