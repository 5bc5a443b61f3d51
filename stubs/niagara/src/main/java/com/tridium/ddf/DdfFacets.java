// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.ddf;

import javax.baja.sys.BFacets;

public final class DdfFacets implements IDdfFacetConst {
    private DdfFacets() {
    }

    /** All the facets; on a key given twice, the later one wins. */
    public static BFacets combine(BFacets... facets) {
        BFacets all = BFacets.NULL;
        for (BFacets f : facets) {
            all = BFacets.make(all, f);
        }
        return all;
    }
}
