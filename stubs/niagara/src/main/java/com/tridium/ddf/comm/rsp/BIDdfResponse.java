// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.BInterface;

/** A response from a device. */
public interface BIDdfResponse extends BInterface {
}
