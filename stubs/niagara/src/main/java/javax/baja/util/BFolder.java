// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.util;

import javax.baja.sys.BComponent;

/** A component that only groups its children. */
public class BFolder extends BComponent {
}
