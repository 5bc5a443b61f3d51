// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.req.BIDdfRequest;

import javax.baja.sys.BComponent;

/**
 * Sends the requests its communicator hands it, one at a time on the communicator's transmit
 * thread. The framework has no wire of its own: a driver's transmitter does the I/O and makes the
 * answer available to the driver's receiver.
 */
public class BDdfTransmitter extends BComponent {
    /** Sends one request; this base sends nothing. */
    public void transmit(BIDdfRequest request) {
    }
}
