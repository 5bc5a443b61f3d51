// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/** A network of the driver framework; compile-only shell. */
public class BDdfCommNetwork extends BComponent {
    /** Context under which a device discovery job is submitted. */
    public static final Context DEV_NETWORK_DISCOVER_ACTION = BFacets.make("ddfAction", "discoverDevices");
}
