// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.snmp.mib.table;

import javax.baja.alarm.BAlarmRecord;

/**
 * An alarm record as a row of the SNMP alarm table. Flags are 1 (true) or 0; the transition is the
 * ordinal of the source state the alarm went to; times are ISO-8601 text ("null" when unset).
 */
public class AlarmEntry {
    private final BAlarmRecord record;

    public AlarmEntry(BAlarmRecord record, int index) {
        this.record = record;
    }

    public String getTimestampString() {
        return record.getTimestamp().toString();
    }

    public String getUuid() {
        return record.getUuid().toString();
    }

    public int getSourceState() {
        return record.getSourceState().getOrdinal();
    }

    public int getAckState() {
        return record.isAcknowledged() ? 1 : 0;
    }

    public int getAckRequired() {
        return record.getAckRequired() ? 1 : 0;
    }

    public String getSource() {
        return record.getSource().encodeToString();
    }

    public String getAlarmClass() {
        return record.getAlarmClass();
    }

    public int getPriority() {
        return record.getInt(BAlarmRecord.priority);
    }

    public String getNormalTime() {
        return record.getNormalTime().toString();
    }

    public String getAckTime() {
        return record.getAckTime().toString();
    }

    public String getUser() {
        return record.getUser();
    }

    public String getAlarmData() {
        return record.getAlarmData().toString();
    }

    public int getAlarmTransition() {
        return record.getSourceState().getOrdinal();
    }

    public String getLastUpdate() {
        return record.getLastUpdate().toString();
    }
}
