// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;

/** Parameters of a ping. */
public interface BIDdfPingParams extends BInterface {
}
