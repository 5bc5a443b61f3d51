// Stand-in of the station API, written for this project from how 003_environet calls it.
package com.tridium.email.alarm;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.email.BEmailAddressList;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Alarm recipient that e-mails alarms to its "to" addresses; the project finds it through links. Shell: sends nothing. */
public class BEmailRecipient extends BAlarmRecipient {
    public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEmailRecipient.class);

    public BEmailAddressList getTo() {
        return (BEmailAddressList) get(to);
    }

    public void setTo(BEmailAddressList v) {
        set(to, v, null);
    }

    @Override
    public void handleAlarm(BAlarmRecord record) {
    }
}
