// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

/** A device with its own communicator; compile-only shell. */
public abstract class BDdfCommDevice extends BDdfDevice implements IDdfFacetConst {
}
