// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.identify;

import com.tridium.ddf.IDdfFacetConst;

import javax.baja.sys.Type;

/** Parameters that identify a device. */
public class BDdfDeviceId extends BDdfIdParams implements IDdfFacetConst {
    /** The type of request that pings the device; a driver's device id names it. */
    public Type getPingRequestType() {
        return null;
    }
}
