// Stand-in of the station API, written for this project from how 003_environet calls it.
package javax.baja.alarm;

import java.util.UUID;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * One alarm: its source ORDs, class, state, acknowledgement and data facets. A new record has a
 * random uuid and the current time; the alarm's value is its "presentValue" facet.
 */
public class BAlarmRecord extends BStruct {
    public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
    public static final Property uuid = newProperty(0, BUuid.NULL, null);
    public static final Property source = newProperty(0, BOrdList.NULL, null);
    public static final Property sourceState = newProperty(0, BSourceState.normal, null);
    public static final Property alarmClass = newProperty(0, "", null);
    public static final Property priority = newProperty(0, 255, null);
    public static final Property ackRequired = newProperty(0, false, null);
    public static final Property acknowledged = newProperty(0, false, null);
    public static final Property ackTime = newProperty(0, BAbsTime.NULL, null);
    public static final Property user = newProperty(0, "", null);
    public static final Property normalTime = newProperty(0, BAbsTime.NULL, null);
    public static final Property lastUpdate = newProperty(0, BAbsTime.NULL, null);
    public static final Property alarmData = newProperty(0, BFacets.NULL, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BAlarmRecord.class);

    public BAlarmRecord() {
        BAbsTime now = Clock.time();
        set(uuid, BUuid.make(UUID.randomUUID().toString()), null);
        set(timestamp, now, null);
        set(lastUpdate, now, null);
    }

    public BUuid getUuid() {
        return (BUuid) get(uuid);
    }

    public BAbsTime getTimestamp() {
        return (BAbsTime) get(timestamp);
    }

    public BOrdList getSource() {
        return (BOrdList) get(source);
    }

    public BSourceState getSourceState() {
        return (BSourceState) get(sourceState);
    }

    public String getAlarmClass() {
        return getString(alarmClass);
    }

    public boolean getAckRequired() {
        return getBoolean(ackRequired);
    }

    public boolean isAcknowledged() {
        return getBoolean(acknowledged);
    }

    public BAbsTime getAckTime() {
        return (BAbsTime) get(ackTime);
    }

    public String getUser() {
        return getString(user);
    }

    public BAbsTime getNormalTime() {
        return (BAbsTime) get(normalTime);
    }

    public BAbsTime getLastUpdate() {
        return (BAbsTime) get(lastUpdate);
    }

    public BFacets getAlarmData() {
        return (BFacets) get(alarmData);
    }

    public void setAlarmData(BFacets v) {
        set(alarmData, v, null);
    }

    public BObject getAlarmFacet(String name) {
        return getAlarmData().get(name);
    }

    public BObject getAlarmValue() {
        return getAlarmFacet("presentValue");
    }

    /** Marks the record acknowledged by the user now; no further ack is required. */
    public void ackAlarm(String byUser) {
        BAbsTime now = Clock.time();
        setBoolean(acknowledged, true, null);
        setBoolean(ackRequired, false, null);
        set(ackTime, now, null);
        setString(user, byUser, null);
        set(lastUpdate, now, null);
    }

    public String toSummaryString() {
        return getUuid() + " " + getSource().encodeToString().replace('\n', ';') + " " + getSourceState()
                + " class=" + getAlarmClass() + " at " + getTimestamp();
    }

    @Override
    public String toString(Context cx) {
        return toSummaryString() + " ackRequired=" + getAckRequired() + " acked=" + isAcknowledged()
                + " data={" + getAlarmData() + "}";
    }

    @Override
    public String toString() {
        return toString(null);
    }
}
