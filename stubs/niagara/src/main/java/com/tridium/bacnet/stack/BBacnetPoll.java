// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.bacnet.stack;

import javax.baja.driver.util.BPollScheduler;

/** Poll scheduler of the BACnet stack: polling runs between pollStart() and pollStop(), from its start to its stop. */
public class BBacnetPoll extends BPollScheduler {
    /** Name kept: subclasses read and write it by reflection. */
    private boolean isAlive;

    public void pollStart() {
        isAlive = true;
    }

    public void pollStop() {
        isAlive = false;
    }

    @Override
    public void startThread() {
        pollStart();
    }

    @Override
    public void stopThread() {
        pollStop();
    }
}
