// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.poll;

import javax.baja.driver.util.BPollScheduler;

/** Poll scheduler of the driver framework; compile-only shell: polling a pollable does nothing. */
public class BDdfPollScheduler extends BPollScheduler {
    protected void doPoll(BIDdfPollable pollable) {
    }

    public void subscribe(BIDdfPollable pollable) {
    }

    public void unsubscribe(BIDdfPollable pollable) {
    }
}
