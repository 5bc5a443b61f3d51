// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;

/** A request to a device. */
public interface BIDdfRequest extends BInterface {
    BRelTime getResponseTimeout();

    int getRemainingRetryCount();

    byte[] toByteArray();

    BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException;
}
