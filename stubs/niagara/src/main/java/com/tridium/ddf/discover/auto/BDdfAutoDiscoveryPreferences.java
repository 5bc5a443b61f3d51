// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.discover.BDdfDiscoveryPreferences;

/** Settings of an automatic discovery; compile-only shell. */
public class BDdfAutoDiscoveryPreferences extends BDdfDiscoveryPreferences {
}
