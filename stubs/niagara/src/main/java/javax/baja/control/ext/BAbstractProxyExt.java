// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.control.ext;

import javax.baja.sys.BComponent;

/** Base of a point's proxy extension, which links the point to its source of data. */
public class BAbstractProxyExt extends BComponent {
}
