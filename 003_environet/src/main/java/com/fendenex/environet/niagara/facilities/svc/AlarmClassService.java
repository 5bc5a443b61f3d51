/*
 * Reads, creates, changes and removes the alarm classes under the station's alarm service,
 * together with the e-mail recipient each class routes alarms to. Every lookup goes through
 * findAlarmClass, which turns a blank name or a failed lookup into null. Create and update both
 * write through applyToAlarmClass and answer with convertToDto, so the caller sees the class as
 * the station now has it. Recipients made here are named after their class, which lets
 * deleteAlarmClass recognise and remove them.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.util.AlarmUtils;
import com.tridium.email.alarm.BEmailRecipient;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmService;
import javax.baja.email.BEmailAddressList;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;

/**
 * The station's alarm classes (the children of the alarm service). An alarm class is identified
 * by its name, the name alarm records carry, e.g. "defaultAlarmClass"; the web application names
 * the classes it makes by their id and shows them by their display name. A class's e-mail
 * recipient is the BEmailRecipient its alarms are linked to; the one made here for a class sits
 * beside it in the alarm service.
 */
public class AlarmClassService {

    /**
     * Name of the class that deleteAlarmClass refuses to remove, compared without regard to case.
     */
    private static final String DEFAULT_ALARM_CLASS = "defaultAlarmClass";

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
        // An unknown name is returned as it is, so an alarm whose class was removed still shows
        // something.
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
        // Unlike updateAlarmClass, an unknown or blank id gives null here instead of an exception.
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
        // Every class is converted before the query runs, so filtering and paging work on the full
        // list in memory.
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
        // The slot name is unescaped for the id, the reverse of the escape that createAlarmClass
        // applies when adding the class.
        alarmClassDto.setId(SlotPath.unescape(alarmClass.getName()));
        alarmClassDto.setName(alarmClass.getDisplayName(cx));

        // Only a BEmailRecipient linked to the class's alarm topic counts; without one the DTO has
        // no recipient.
        BEmailRecipient emailRecipient = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.alarm);
        if (emailRecipient != null) {
            EmailRecipientDto recipientDto = new EmailRecipientDto();
            recipientDto.setName(emailRecipient.getDisplayName(cx));
            BEmailAddressList to = emailRecipient.getTo();
            // With no addresses, setEmailAddresses is skipped, so the recipient DTO's list stays
            // as it was constructed.
            if (to.size() > 0) {
                List<EmailRecipientDto.EmailAddress> emailAddresses = new ArrayList<>();
                for (int i = 0; i < to.size(); i++) {
                    EmailRecipientDto.EmailAddress emailAddress = new EmailRecipientDto.EmailAddress();
                    emailAddress.setEmailAddress(to.get(i).getAddress());
                    emailAddress.setEmailName(to.get(i).getName());
                    emailAddresses.add(emailAddress);
                }
                recipientDto.setEmailAddresses(emailAddresses);
            }
            alarmClassDto.setRecipient(recipientDto);
        }
        return alarmClassDto;
    }

    /**
     * Adds an alarm class to the alarm service: the id is its name, the name its display name.
     *
     * @param alarmClassDto the class
     * @param cx context
     * @return the class as added
     * @throws InvalidParameterException without an id, or when the station has a class with it
     */
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClassDto, Context cx) {
        if (alarmClassDto == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }
        if (alarmClassDto.getId() == null || alarmClassDto.getId().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }
        // The error names the class by its display name when one was given, else by its id.
        if (findAlarmClass(alarmClassDto.getId()) != null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ALREADY_EXISTS,
                    alarmClassDto.getName() == null ? alarmClassDto.getId() : alarmClassDto.getName());
        }
        BAlarmService alarmService = AlarmUtils.getAlarmService();
        BAlarmClass alarmClass = new BAlarmClass();
        // The class is added before applyToAlarmClass runs, because that method sets the display
        // name on the parent's slot and adds the recipient beside the class.
        alarmService.add(SlotPath.escape(alarmClassDto.getId()), alarmClass);
        applyToAlarmClass(alarmClassDto, alarmClass);
        return convertToDto(alarmClass, cx);
    }

    /**
     * Changes an alarm class's display name and e-mail recipient; what the DTO leaves null stays.
     *
     * @param alarmClassDto the changes
     * @param alarmClassId the class's name
     * @param cx context
     * @return the class as changed
     * @throws EntityNotFoundException when the station has no class with that name
     */
    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId, Context cx) {
        if (alarmClassDto == null) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }
        BAlarmClass alarmClass = getExistingAlarmClass(alarmClassId);
        applyToAlarmClass(alarmClassDto, alarmClass);
        return convertToDto(alarmClass, cx);
    }

    /**
     * Removes an alarm class, and the e-mail recipient made for it when no other class is linked
     * to it. The default class stays.
     *
     * @param alarmClassId the class's name
     * @throws EntityNotFoundException when the station has no class with that name
     */
    public void deleteAlarmClass(String alarmClassId) {
        // This check comes before the lookup, so "DEFAULTALARMCLASS" is refused even when the
        // station lacks such a class.
        if (DEFAULT_ALARM_CLASS.equalsIgnoreCase(alarmClassId)) {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_DEFAULT);
        }
        BAlarmClass alarmClass = getExistingAlarmClass(alarmClassId);
        // The recipient, parent and name are read before the class is removed, because all three
        // are found through the class in its place.
        BEmailRecipient emailRecipient = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.alarm);
        BComponent alarmService = alarmClass.getParentComponent();
        String alarmClassName = alarmClass.getName();
        alarmService.remove(alarmClassName);
        // Only the recipient this service would have made is removed: a sibling named after the
        // class, e.g. "cooling_EmailRecipient" for class "cooling". A recipient elsewhere, or
        // named otherwise, stays.
        if (emailRecipient != null && emailRecipient.getParentComponent() == alarmService
                && emailRecipient.getName().equals(getRecipientName(alarmClassName))) {
            alarmService.remove(emailRecipient.getName());
        }
    }

    private BAlarmClass getExistingAlarmClass(String alarmClassId) {
        BAlarmClass alarmClass = findAlarmClass(alarmClassId);
        if (alarmClass == null) {
            throw new EntityNotFoundException("An alarm class with the id '" + alarmClassId + "' was not found.");
        }
        return alarmClass;
    }

    /**
     * Sets the class's display name, and its e-mail recipient: the one linked to its alarms, or
     * one made beside the class and linked to them.
     */
    private void applyToAlarmClass(AlarmClassDto alarmClassDto, BAlarmClass alarmClass) {
        BComponent alarmService = alarmClass.getParentComponent();
        // A null or blank name leaves the display name unchanged; the display name is stored on
        // the parent's slot, not in the class.
        if (alarmClassDto.getName() != null && !alarmClassDto.getName().trim().isEmpty()) {
            alarmService.setDisplayName(alarmService.getProperty(alarmClass.getName()), BFormat.make(alarmClassDto.getName()), null);
        }

        EmailRecipientDto recipientDto = alarmClassDto.getRecipient();
        // Without a recipient in the DTO, the existing recipient and its addresses are left alone.
        if (recipientDto == null) {
            return;
        }
        BEmailRecipient emailRecipient = AlarmUtils.getEmailRecipient(alarmClass, BAlarmClass.alarm);
        // A new recipient is added beside the class and linked from the class's alarm topic to its
        // routeAlarm action, so the class's alarms reach it. Later calls find the recipient
        // through that link.
        if (emailRecipient == null) {
            emailRecipient = new BEmailRecipient();
            alarmService.add(getRecipientName(alarmClass.getName()), emailRecipient);
            emailRecipient.add(null, new BLink(BOrd.make("station:|" + alarmClass.getSlotPath()),
                    BAlarmClass.alarm.getName(), BAlarmRecipient.routeAlarm.getName(), true));
        }
        // Null keeps the recipient's display name; an empty string is not filtered out here, as it
        // is for the class name.
        if (recipientDto.getName() != null) {
            alarmService.setDisplayName(alarmService.getProperty(emailRecipient.getName()), BFormat.make(recipientDto.getName()), null);
        }
        // A non-null list replaces the recipient's addresses with those AlarmUtils builds from it;
        // null keeps them.
        if (recipientDto.getEmailAddresses() != null) {
            emailRecipient.setTo(AlarmUtils.getEmailAddressList(recipientDto.getEmailAddresses()));
        }
    }

    /**
     * Shared by creation and deletion; changing it would stop deleteAlarmClass from removing
     * recipients made under the old name.
     */
    private static String getRecipientName(String alarmClassName) {
        return alarmClassName + "_EmailRecipient";
    }

    private BAlarmClass findAlarmClass(String alarmClassName) {
        // Blank names are never looked up, so they read as a missing class.
        if (alarmClassName == null || alarmClassName.trim().isEmpty()) {
            return null;
        }
        // Any runtime failure of the lookup counts as no class, which turns update and delete into
        // not-found errors.
        try {
            return AlarmUtils.getAlarmClass(alarmClassName);
        } catch (RuntimeException e) {
            // no alarm service: no classes
            return null;
        }
    }
}
