// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.driver.BDevice;

/** A device of the driver framework; compile-only shell. */
public abstract class BDdfDevice extends BDevice {
    /**
     * This always gives null in this stub. The driver framework instead returns the device's
     * deviceId property.
     */
    public BDdfIdParams getDeviceId() {
        return null;
    }
}
