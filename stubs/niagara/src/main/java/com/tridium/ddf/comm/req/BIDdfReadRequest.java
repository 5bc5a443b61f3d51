// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

/** A request that reads values for its readable sources. */
public interface BIDdfReadRequest extends BIDdfRequest {
    BDdfIdParams getDeviceId();

    void setReadableSource(IDdfReadable[] source);
}
