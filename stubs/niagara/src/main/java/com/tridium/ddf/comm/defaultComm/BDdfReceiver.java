// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;

/** Reads response frames byte by byte; compile-only shell: no receive thread runs. */
public class BDdfReceiver extends BComponent {
    public BRelTime getResponseTimeout() {
        return BRelTime.DEFAULT;
    }

    public void setResponseTimeout(BRelTime v) {
    }

    public BDdfCommunicator getDdfCommunicator() {
        BComplex parent = getParent();
        return parent instanceof BDdfCommunicator ? (BDdfCommunicator) parent : null;
    }

    public void startReceiver() {
    }

    public void stopReceiver() {
    }

    protected int readByte() throws Exception {
        return -1;
    }
}
