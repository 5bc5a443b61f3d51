// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.comm.req;

/** Something a read request reads a value for. */
public interface IDdfReadable {
}
