// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.identify;

import javax.baja.sys.BStruct;

/** Parameters that identify something on a device. */
public class BDdfIdParams extends BStruct {
}
