// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Keeps the alarm database and the alarm classes (its children; "defaultAlarmClass" is built in).
 * routeAlarm stores a record and fires it on its class's "alarm" topic, so linked recipients get it.
 */
public class BAlarmService extends BComponent {
    public static final Property defaultAlarmClass = newProperty(0, new BAlarmClass(), null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAlarmService.class);

    private final BAlarmDatabase alarmDb = new BAlarmDatabase();

    public BAlarmDatabase getAlarmDb() {
        return alarmDb;
    }

    public BAlarmClass[] getAlarmClasses() {
        return getChildren(BAlarmClass.class);
    }

    /** Writes the acknowledged record back to the database. */
    public void ackAlarm(BAlarmRecord record) {
        alarmDb.getDbConnection(null).update(record);
    }

    /** Stores the record and sends it to the recipients of its class (the default class when its class is unknown). */
    public void routeAlarm(BAlarmRecord record) {
        alarmDb.getDbConnection(null).append(record);
        BValue cls = get(SlotPath.escape(record.getAlarmClass()));
        BAlarmClass alarmClass = cls instanceof BAlarmClass ? (BAlarmClass) cls : (BAlarmClass) get(defaultAlarmClass);
        alarmClass.fire(BAlarmClass.alarm, record, null);
    }
}
