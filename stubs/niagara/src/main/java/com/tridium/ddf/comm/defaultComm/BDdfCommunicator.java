// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.poll.BDdfPollScheduler;

import javax.baja.sys.BComponent;

/** Sends requests and matches responses; compile-only shell: nothing is sent. */
public class BDdfCommunicator extends BComponent implements IDdfFacetConst {
    public BDdfTransmitter getTransmitter() {
        return null;
    }

    public BDdfReceiver getReceiver() {
        return null;
    }

    public BDdfPollScheduler getPollScheduler() {
        return null;
    }

    public void communicate(BIDdfRequest request) {
    }

    public void startCommunicating() {
    }

    public void stopCommunicating() {
    }
}
