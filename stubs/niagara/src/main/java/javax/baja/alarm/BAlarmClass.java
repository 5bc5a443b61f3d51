// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/** A class of alarms; its "alarm" topic is linked to the recipients that get its alarms. */
public class BAlarmClass extends BComponent {
    public static final Topic alarm = newTopic(0, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAlarmClass.class);
}
