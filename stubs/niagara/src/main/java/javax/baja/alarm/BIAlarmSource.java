// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import javax.baja.sys.BInterface;

/** Marks a component that raises alarms. */
public interface BIAlarmSource extends BInterface {
}
