// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import javax.baja.util.BFolder;

/** A folder of driver framework devices. */
public class BDdfDeviceFolder extends BFolder {
}
