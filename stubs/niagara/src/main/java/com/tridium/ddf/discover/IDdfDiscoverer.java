// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.discover;

/** The job that runs a discovery. */
public interface IDdfDiscoverer {
}
