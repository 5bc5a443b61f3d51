// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import javax.baja.sys.BComponent;

/** Sends request frames; compile-only shell. */
public class BDdfTransmitter extends BComponent {
}
