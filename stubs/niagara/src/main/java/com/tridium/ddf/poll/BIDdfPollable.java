// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.poll;

import javax.baja.sys.BInterface;

/** Something the driver framework's poll scheduler polls. */
public interface BIDdfPollable extends BInterface {
    /** Polls once: the pollable sends its read through its device's communicator. */
    void doPoll();
}
