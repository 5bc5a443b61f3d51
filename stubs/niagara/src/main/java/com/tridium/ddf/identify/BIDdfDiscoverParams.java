// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;

/** A position in a discovery range, stepped through with getNext(). */
public interface BIDdfDiscoverParams extends BInterface {
    BIDdfDiscoverParams getNext();

    boolean isAfter(BIDdfDiscoverParams other);

    int countTo(BIDdfDiscoverParams other);
}
