// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf.discover;

import javax.baja.registry.TypeInfo;

/** A discovered object that can become a database entry of one of the given types. */
public interface BIDdfDiscoveryLeaf extends BIDdfDiscoveryObject {
    String getDiscoveryName();

    TypeInfo[] getValidDatabaseTypes();
}
