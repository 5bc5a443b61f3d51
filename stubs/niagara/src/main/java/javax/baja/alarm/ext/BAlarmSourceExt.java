// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm.ext;

import java.io.IOException;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.control.BPointExtension;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * A point extension that raises the point's alarms: while enabled, a numeric value below its
 * enabled low limit or above its enabled high limit (the point going out of range) routes an
 * offnormal alarm of its alarm class through the station's alarm service; the value back in range
 * returns that alarm to normal. The record's data carry the point's display name (sourceName), the alarm
 * text (msgText), the value (presentValue), the limits and the states it went from and to.
 */
public class BAlarmSourceExt extends BPointExtension implements BIAlarmSource {
    public static final Property enabled = newProperty(0, false, null);
    public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
    public static final Property lowLimitEnabled = newProperty(0, false, null);
    public static final Property highLimitEnabled = newProperty(0, false, null);
    public static final Property lowLimit = newProperty(0, 0.0, null);
    public static final Property highLimit = newProperty(0, 100.0, null);
    public static final Property alarmText = newProperty(0, "", null);
    public static final Property instructions = newProperty(0, "", null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAlarmSourceExt.class);

    /** The alarm raised and not yet back to normal, or null. */
    private BUuid openAlarm;

    public boolean getEnabled() { return getBoolean(enabled); }
    public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
    public String getAlarmClass() { return getString(alarmClass); }
    public void setAlarmClass(String v) { setString(alarmClass, v, null); }
    public boolean getLowLimitEnabled() { return getBoolean(lowLimitEnabled); }
    public void setLowLimitEnabled(boolean v) { setBoolean(lowLimitEnabled, v, null); }
    public boolean getHighLimitEnabled() { return getBoolean(highLimitEnabled); }
    public void setHighLimitEnabled(boolean v) { setBoolean(highLimitEnabled, v, null); }
    public double getLowLimit() { return getDouble(lowLimit); }
    public void setLowLimit(double v) { setDouble(lowLimit, v, null); }
    public double getHighLimit() { return getDouble(highLimit); }
    public void setHighLimit(double v) { setDouble(highLimit, v, null); }
    public String getAlarmText() { return getString(alarmText); }
    public void setAlarmText(String v) { setString(alarmText, v, null); }
    public String getInstructions() { return getString(instructions); }
    public void setInstructions(String v) { setString(instructions, v, null); }

    @Override
    public synchronized void onExecute(BStatusValue out, Context cx) {
        if (!(out instanceof BStatusNumeric) || !getEnabled() || !out.getStatus().isValid()) {
            return;
        }
        double value = ((BStatusNumeric) out).getNumeric();
        // Each sample is judged on its own: an alarm is raised or returned to normal on the first
        // reading past or back inside a limit. A real alarm extension applies a time delay and a
        // deadband before changing state; this one has neither.
        boolean outOfRange = (getLowLimitEnabled() && value < getLowLimit()) || (getHighLimitEnabled() && value > getHighLimit());
        if (outOfRange && openAlarm == null) {
            openAlarm = raise(value);
        } else if (!outOfRange && openAlarm != null) {
            toNormal(openAlarm, value);
            openAlarm = null;
        }
    }

    private BUuid raise(double value) {
        BAlarmService alarmService = getAlarmService();
        if (alarmService == null) {
            return null;
        }
        BAlarmRecord record = new BAlarmRecord();
        record.set(BAlarmRecord.source, BOrdList.make(new BOrd[] { BOrd.make("station:|" + getSlotPath()) }), null);
        record.set(BAlarmRecord.sourceState, BSourceState.offnormal, null);
        record.setString(BAlarmRecord.alarmClass, getAlarmClass(), null);
        record.setBoolean(BAlarmRecord.ackRequired, true, null);
        BFacets data = BFacets.make(BFacets.make("sourceName", getParentPoint() == null ? getName() : getParentPoint().getDisplayName(null)),
                BFacets.make("msgText", getAlarmText()));
        data = BFacets.make(data, BFacets.make("presentValue", BDouble.make(value)));
        data = BFacets.make(data, BFacets.make("fromState", BSourceState.normal));
        data = BFacets.make(data, BFacets.make("toState", BSourceState.offnormal));
        if (!getInstructions().isEmpty()) {
            data = BFacets.make(data, BFacets.make("instructions", getInstructions()));
        }
        if (getLowLimitEnabled()) {
            data = BFacets.make(data, BFacets.make("lowLimit", BDouble.make(getLowLimit())));
        }
        if (getHighLimitEnabled()) {
            data = BFacets.make(data, BFacets.make("highLimit", BDouble.make(getHighLimit())));
        }
        record.setAlarmData(data);
        alarmService.routeAlarm(record);
        return record.getUuid();
    }

    /** The open alarm, unless cleared meanwhile, goes back to normal. */
    private void toNormal(BUuid uuid, double value) {
        BAlarmService alarmService = getAlarmService();
        if (alarmService == null) {
            return;
        }
        try (AlarmDbConnection connection = alarmService.getAlarmDb().getDbConnection(null)) {
            BAlarmRecord record = connection.getRecord(uuid);
            if (record != null) {
                record.set(BAlarmRecord.sourceState, BSourceState.normal, null);
                record.set(BAlarmRecord.normalTime, Clock.time(), null);
                record.set(BAlarmRecord.lastUpdate, Clock.time(), null);
                BFacets data = BFacets.make(record.getAlarmData(), BFacets.make("presentValue", BDouble.make(value)));
                data = BFacets.make(data, BFacets.make("fromState", BSourceState.offnormal));
                record.setAlarmData(BFacets.make(data, BFacets.make("toState", BSourceState.normal)));
                connection.update(record);
            }
        } catch (IOException e) {
            // the in-memory database has nothing to close
        }
    }

    private static BAlarmService getAlarmService() {
        try {
            return (BAlarmService) Sys.getService(BAlarmService.TYPE);
        } catch (ServiceNotFoundException e) {
            return null;
        }
    }
}
