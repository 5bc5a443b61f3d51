// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.poll;

import javax.baja.driver.util.BPollScheduler;

/**
 * Poll scheduler of the driver framework: its thread (see BPollScheduler) polls the subscribed
 * pollables; polling one has it send its read. This base keeps no subscriptions; drivers' schedulers do.
 */
public class BDdfPollScheduler extends BPollScheduler {
    protected void doPoll(BIDdfPollable pollable) {
        pollable.doPoll();
    }

    public void subscribe(BIDdfPollable pollable) {
    }

    public void unsubscribe(BIDdfPollable pollable) {
    }
}
