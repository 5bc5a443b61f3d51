// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddf.identify.BDdfIdParams;

import java.lang.reflect.Constructor;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/**
 * A device with its own communicator (its "communicator" slot). A ping sends a request of the
 * ping request type its device id names through that communicator, with the receiver's response
 * timeout, and waits for the answer to be handled; the driver's answer handling marks the device
 * up or down.
 */
public abstract class BDdfCommDevice extends BDdfDevice implements IDdfFacetConst {
    /** Extra time a ping waits beyond its response timeout for its answer to be handled. */
    private static final long PING_MARGIN_MILLIS = 5000L;

    public BValue getCommunicator() {
        return get("communicator");
    }

    @Override
    public void doPing() throws Exception {
        BValue comm = getCommunicator();
        BDdfIdParams id = getDeviceId();
        if (!(comm instanceof BDdfCommunicator) || !(id instanceof BDdfDeviceId)) {
            throw new IllegalStateException("Nothing to ping with: " + getSlotPath());
        }
        BDdfCommunicator communicator = (BDdfCommunicator) comm;
        Type requestType = ((BDdfDeviceId) id).getPingRequestType();
        if (requestType == null) {
            throw new IllegalStateException("No ping request type for " + getSlotPath());
        }
        BRelTime timeout = communicator.getReceiver() == null ? BRelTime.makeSeconds(3) : communicator.getReceiver().getResponseTimeout();
        Constructor<?> constructor = requestType.getTypeClass().getConstructor(BRelTime.class, int.class, BDdfDevice.class);
        BIDdfRequest request = (BIDdfRequest) constructor.newInstance(timeout, 0, this);
        communicator.communicateAndWait(request, timeout.getMillis() + PING_MARGIN_MILLIS);
    }
}
