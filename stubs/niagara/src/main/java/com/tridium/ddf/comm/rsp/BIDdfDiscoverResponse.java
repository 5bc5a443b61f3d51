// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.discover.BIDdfDiscoveryObject;

import javax.baja.sys.Context;

/** A response that yields discovered objects. */
public interface BIDdfDiscoverResponse extends BIDdfResponse {
    BIDdfDiscoveryObject[] parseDiscoveryObjects(Context cx);
}
