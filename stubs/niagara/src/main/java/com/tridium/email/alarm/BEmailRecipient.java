// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.email.alarm;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;

/** Alarm recipient that e-mails alarms; the project only finds it through links. Shell: sends nothing. */
public class BEmailRecipient extends BAlarmRecipient {
    @Override
    public void handleAlarm(BAlarmRecord record) {
    }
}
