// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import java.io.Closeable;

import javax.baja.naming.BOrdList;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * A session on the alarm database. Records handed out are copies, so a change counts only once it
 * is written with update(); cursors hold a snapshot and stay readable after close().
 */
public interface AlarmDbConnection extends Closeable {
    BAlarmRecord getRecord(BUuid uuid);

    Cursor scan();

    Cursor getAlarmsForSource(BOrdList source);

    void append(BAlarmRecord record);

    void update(BAlarmRecord record);

    void clearRecord(BUuid uuid, Context cx);
}
