// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.discover;

import javax.baja.sys.BStruct;

/** Settings of a discovery; compile-only shell. */
public class BDdfDiscoveryPreferences extends BStruct {
}
