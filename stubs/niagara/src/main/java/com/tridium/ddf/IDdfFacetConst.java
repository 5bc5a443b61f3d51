// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/** Facets of the driver framework. */
public interface IDdfFacetConst {
    /** Marks a slot shown in the manager views. */
    BFacets MGR_INCLUDE = BFacets.make("mgrInclude", BBoolean.TRUE);
}
