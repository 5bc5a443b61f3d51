// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.comm.req.IDdfReadable;

import javax.baja.status.BStatusValue;

/** A response that yields a value for a readable. */
public interface BIDdfReadResponse extends BIDdfResponse {
    BStatusValue parseReadValue(IDdfReadable readable);
}
