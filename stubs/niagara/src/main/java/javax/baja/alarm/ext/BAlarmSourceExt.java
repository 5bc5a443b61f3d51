// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm.ext;

import javax.baja.alarm.BIAlarmSource;
import javax.baja.control.BControlPoint;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;

/** A point extension that raises the point's alarms. */
public class BAlarmSourceExt extends BComponent implements BIAlarmSource {
    public BControlPoint getParentPoint() {
        BComplex parent = getParent();
        return parent instanceof BControlPoint ? (BControlPoint) parent : null;
    }
}
