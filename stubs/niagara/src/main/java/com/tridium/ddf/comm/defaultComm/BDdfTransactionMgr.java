// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BIDdfResponse;

import javax.baja.sys.BComponent;

/**
 * Matches the frames the receiver assembles with the requests they answer. The communicator's
 * receive thread hands it each complete frame.
 */
public class BDdfTransactionMgr extends BComponent {
    /** Handles one complete frame; this base matches nothing and drops it. */
    public BIDdfResponse processFrame(IDdfDataFrame frame) {
        return null;
    }
}
