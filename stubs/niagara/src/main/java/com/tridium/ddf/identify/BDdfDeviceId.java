// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.identify;

import com.tridium.ddf.IDdfFacetConst;

/** Parameters that identify a device. */
public class BDdfDeviceId extends BDdfIdParams implements IDdfFacetConst {
}
