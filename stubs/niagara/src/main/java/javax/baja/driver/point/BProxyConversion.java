// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.driver.point;

import javax.baja.sys.BStruct;

/** Converts values between the device's and the point's units. */
public abstract class BProxyConversion extends BStruct {
}
