// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Receives the alarms of the classes linked to its routeAlarm action. */
public abstract class BAlarmRecipient extends BComponent {
    public static final Action routeAlarm = newAction(0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAlarmRecipient.class);

    public void doRouteAlarm(BAlarmRecord record) {
        handleAlarm(record);
    }

    public abstract void handleAlarm(BAlarmRecord record);
}
