// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.defaultComm;

import javax.baja.sys.BComponent;

/** Handles messages nobody asked for; compile-only shell. */
public class BDdfUnsolicitedMgr extends BComponent {
}
