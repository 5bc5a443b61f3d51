// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.discover.IDdfDiscoverer;

/** A request sent during discovery. */
public interface BIDdfDiscoverRequest extends BIDdfRequest {
    IDdfDiscoverer getDiscoverer();

    void setDiscoverer(IDdfDiscoverer discoverer);
}
