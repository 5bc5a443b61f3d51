// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.nd.point;

import javax.baja.driver.point.BProxyExt;

/** Proxy extension for a point of another station; behaves as a plain proxy extension. */
public class BNiagaraProxyExt extends BProxyExt {
}
