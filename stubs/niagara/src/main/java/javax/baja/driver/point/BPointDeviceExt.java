// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;

/** The device extension that holds a device's points. */
public class BPointDeviceExt extends BComponent {
}
