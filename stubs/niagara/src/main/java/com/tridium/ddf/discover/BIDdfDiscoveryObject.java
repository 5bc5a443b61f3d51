// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.discover;

import javax.baja.sys.BInterface;

/** Something found by a discovery. */
public interface BIDdfDiscoveryObject extends BInterface {
}
