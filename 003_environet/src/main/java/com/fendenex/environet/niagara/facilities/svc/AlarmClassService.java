package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.AlarmUtils;
import com.tridium.email.alarm.BEmailRecipient;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmClass;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Context;

/**
 * The station's alarm classes (the children of the alarm service). An alarm class is identified
 * by its name, the name alarm records carry, e.g. "defaultAlarmClass".
 */
public class AlarmClassService {

    /**
     * Gets the alarm class of an alarm as it is shown: the display name of the class with that
     * name.
     *
     * @param alarmClassName the class name an alarm record carries
     * @param cx context of the display name
     * @return the class's display name, the name itself when the station has no such class, or
     * null for a null name
     */
    public String getAlarmClass(String alarmClassName, Context cx) {
        if (alarmClassName == null) {
            return null;
        }
        BAlarmClass alarmClass = findAlarmClass(alarmClassName);
        return alarmClass == null ? alarmClassName : alarmClass.getDisplayName(cx);
    }

    /**
     * Gets an alarm class.
     *
     * @param alarmClassId the class's name
     * @param cx context
     * @return the class, or null when the station has none with that name
     */
    public AlarmClassDto getAlarmClassDto(String alarmClassId, Context cx) {
        BAlarmClass alarmClass = findAlarmClass(alarmClassId);
        return alarmClass == null ? null : convertToDto(alarmClass, cx);
    }

    /**
     * Gets the alarm classes, filtered, ordered and paged by the query.
     *
     * @param query the query (null for all)
     * @param cx context
     * @return the classes
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query, Context cx) {
        List<AlarmClassDto> alarmClassDtos = new ArrayList<>();
        for (BAlarmClass alarmClass : AlarmUtils.getAlarmClasses()) {
            alarmClassDtos.add(convertToDto(alarmClass, cx));
        }
        return Query.executeQuery(query, alarmClassDtos);
    }

    /**
     * Converts an alarm class: its name is the id, its display name the name, and the e-mail
     * recipient linked to its alarms the recipient.
     *
     * @param alarmClass the class
     * @param cx context
     * @return the class's DTO
     */
    public AlarmClassDto convertToDto(BAlarmClass alarmClass, Context cx) {
        AlarmClassDto alarmClassDto = new AlarmClassDto();
        alarmClassDto.setId(SlotPath.unescape(alarmClass.getName()));
        alarmClassDto.setName(alarmClass.getDisplayName(cx));

        BEmailRecipient emailRecipient = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.alarm);
        if (emailRecipient != null) {
            EmailRecipientDto recipientDto = new EmailRecipientDto();
            recipientDto.setName(emailRecipient.getDisplayName(cx));
            alarmClassDto.setRecipient(recipientDto);
        }
        return alarmClassDto;
    }

    private BAlarmClass findAlarmClass(String alarmClassName) {
        if (alarmClassName == null || alarmClassName.trim().isEmpty()) {
            return null;
        }
        try {
            return AlarmUtils.getAlarmClass(alarmClassName);
        } catch (RuntimeException e) {
            // no alarm service: no classes
            return null;
        }
    }
}
