// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BComponent;

/** Base of responses; compile-only shell. */
public class BDdfResponse extends BComponent implements BIDdfResponse {
    public BDdfIdParams getDeviceId() {
        return null;
    }

    public int getResponseId() {
        return 0;
    }
}
