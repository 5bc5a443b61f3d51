package com.fendenex.environet.util;

import com.fendenex.common.AlarmType;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.Environet;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailRecipientDto;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.tridium.email.alarm.BEmailRecipient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.driver.BDevice;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 * Static helpers for the station's alarm service, alarm database records, recipients and the notes
 * stored in an alarm record's "notes" facet.
 */
public class AlarmUtils {

    public static final String TRAP_EVENT = "Trap Event";
    public static final String DETAILS = "details";

    /**
     * Ack state is read from the record's ack-required flag. The INFO_ states are used for trap
     * sources whatever their source state.
     */
    public enum AlertState {
        NORMAL_ACKED,
        NORMAL_UNACKED,
        OFF_NORMAL_ACKED,
        OFF_NORMAL_UNACKED,
        INFO_ACKED,
        INFO_UNACKED,
    }

    /**
     * Regular expression to match the notes header line
     */
    private static final Pattern NOTES_HEADER_PATTERN = Pattern.compile("## (\\d{2}-[A-Za-z]{3,4}-\\d{2} \\d{1,2}:\\d{2} (?:AM|PM) [A-Za-z]{3,5}(?:[-+]\\d{1,2}:\\d{2})?) - (.+?) ##");

    /**
     * Gets the Alarm Service from the running station, or resolves it by ord when no station is running.
     *
     * @return alarm service
     */
    public static BAlarmService getAlarmService() {
        BAlarmService alarmService;
        // With a station running the service comes from the service registry. Otherwise it is
        // found at a fixed slot path in the system component space.
        if (Sys.getStation() != null) {
            alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
        } else {
            // no running station, resolve through the component space
            BOrd alarmServiceOrd = BOrd.make("station:|slot:/Services/AlarmService");
            BComponentSpace space = Environet.getSysComponentSpace(null);
            OrdTarget alarmServiceTarget = alarmServiceOrd.resolve(space);
            alarmService = (BAlarmService) alarmServiceTarget.get();
        }
        return alarmService;
    }

    /**
     * Add an alarm recipient to the alarm service if no recipient of its type is present
     *
     * @param recipient the recipient to add
     */
    public static synchronized void addIfMissingToAlarmService(BAlarmRecipient recipient) {
        BAlarmService alarmService = getAlarmService();
        Object[] existing = alarmService.getChildren(recipient.getClass());
        if (existing == null || existing.length == 0) {
            alarmService.add(null, recipient);
        }
    }

    /**
     * Acknowledges alarm calling the ackAlarm method of the record and then through the alarm service
     *
     * @param alarmRecord    alarm record to ack
     * @param acknowledgedBy description for who/what acknowledged alarm
     */
    public static void ackAlarm(BAlarmRecord alarmRecord, String acknowledgedBy) {
        // No-op when the record is already acknowledged or no acknowledger is given. The record is
        // marked acked before it is passed to the service.
        if (!alarmRecord.isAcknowledged() && acknowledgedBy != null) {
            alarmRecord.ackAlarm(acknowledgedBy);
            BAlarmService alarmService = getAlarmService();
            alarmService.ackAlarm(alarmRecord);
        }
    }

    /**
     * Refreshes alarm sum subscriptions on the AlarmSum.
     *
     * @param device the device component to refresh the alarm sum for
     */
    public static void refreshAlarmSumSubscriptions(BComponent device) {
        if (device != null) {
            BAlarmSum sum = (BAlarmSum) device.get("AlarmSum");
            if (sum != null) {
                sum.refreshSubscriptions();
            }

        }
    }

    /**
     * Removes the alarm and unacked alarm bits from a status
     *
     * @param status The status to remove the alarm status from
     * @return The status without the alarm status
     */
    public static BStatus removeAlarmStatus(BStatus status) {
        int bits = status.getBits();
        // XOR clears a bit only when it is set, so each flip is guarded. Without the check a clear
        // bit would be turned on.
        if (status.isAlarm()) {
            bits ^= BStatus.alarm.getBits();
        }
        if (status.isUnackedAlarm()) {
            bits ^= BStatus.unackedAlarm.getBits();
        }

        return BStatus.make(bits, status.getFacets());
    }

    /**
     * @return the station's alarm database
     */
    private static BAlarmDatabase getAlarmDb() {
        BAlarmService alarmService = getAlarmService();
        return alarmService.getAlarmDb();
    }


    /**
     * @param alarmClassId id of the alarm class the desired object
     * @return the alarmClass object with the given id
     */
    public static BAlarmClass getAlarmClass(String alarmClassId) {
        BAlarmService alarmService = getAlarmService();
        if (alarmService == null) {
            return null;
        }

        BAlarmClass alarmClass = null;
        // Slot names are stored escaped, so the id is escaped before lookup. Returns null when the
        // slot is missing or is not an alarm class.
        BValue alarmClassObj = alarmService.get(SlotPath.escape(alarmClassId));
        if (alarmClassObj instanceof BAlarmClass) {
            alarmClass = (BAlarmClass) alarmClassObj;
        }

        return alarmClass;
    }

    /**
     * @return list of all alarm classes from the alarm service
     */
    public static BAlarmClass[] getAlarmClasses() {
        BAlarmService alarmService = getAlarmService();
        if (alarmService == null) {
            return new BAlarmClass[0];
        }

        return alarmService.getAlarmClasses();
    }

    /**
     * Creates and returns a BEmailAddressList built from provided list of EmailAddress objects
     *
     * @param emailAddresses the list of EmailAddress objects to create the BEmailAddressList
     * @return the built BEmailAddressList, or the default list if the given list is null
     */
    public static BEmailAddressList getEmailAddressList(List<EmailRecipientDto.EmailAddress> emailAddresses) {
        // A null list gives the default list, not an empty one built here.
        if (emailAddresses == null) {
            return BEmailAddressList.DEFAULT;
        }

        // convert to BEmailAddress array
        BEmailAddress[] emailAddressArr = new BEmailAddress[emailAddresses.size()];
        for (int i = 0; i < emailAddresses.size(); i++) {
            EmailRecipientDto.EmailAddress emailAddressDto = emailAddresses.get(i);
            emailAddressArr[i] = BEmailAddress.make(emailAddressDto.getEmailAddress(), emailAddressDto.getEmailName());
        }
        // build and return the BEmailAddressList
        return BEmailAddressList.make(emailAddressArr);
    }

    /**
     * Gets the first BEmailRecipient matched to the given knob slot on the given alarm class
     *
     * @param alarmClass     the alarm class containing the knob pointing to the desired BEmailRecipient
     * @param slot           the slot on the alarm class to check for linked BEmailRecipients
     * @return the BEmailRecipient for the alarm class or null if no BEmailRecipients are matched to the given slot
     */
    public static BEmailRecipient getEmailRecipient(BAlarmClass alarmClass, Slot slot) {
        // Only the first linked knob target of the matching type is returned. Any further
        // recipients on the same slot are ignored.
        Knob[] knobs = alarmClass.getKnobs(slot);
        for (Knob knob : knobs) {
            if (knob.getTargetComponent() instanceof BEmailRecipient) {
                return (BEmailRecipient) knob.getTargetComponent();
            }
        }

        return null;
    }

    /**
     * Gets the first Trap Recipient matched to the given knob slot on the given alarm class
     *
     * @param alarmClass     the alarm class containing the knob pointing to the desired Trap Recipient
     * @param slot           the slot on the alarm class to check for linked Trap Recipients
     * @return the Trap Recipient for the alarm class or null if no trap recipients are matched to the given slot
     */
    public static BEnvironetSnmpRecipient getSnmpRecipient(BAlarmClass alarmClass, Slot slot) {
        Knob[] knobs = alarmClass.getKnobs(slot);
        for (Knob knob : knobs) {
            if (knob.getTargetComponent() instanceof BEnvironetSnmpRecipient) {
                return (BEnvironetSnmpRecipient) knob.getTargetComponent();
            }
        }

        return null;
    }

    /**
     * Retrieves an alarm record associated with a given UUID from the Alarm Database.
     *
     * @param uuid The unique identifier of the alarm record to retrieve.
     * @return The BAlarmRecord associated with the given UUID.
     * @throws IOException if an I/O exception occurs while retrieving the record.
     */
    public static BAlarmRecord getAlarmRecord(String uuid) throws IOException {
        BAlarmDatabase alarmDb = getAlarmDb();
        BUuid bUuid = BUuid.make(uuid);
        // The connection is closed when the lookup returns.
        try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            return conn.getRecord(bUuid);
        }
    }

    /**
     * Get all alarms in the alarm db
     *
     * @return cursor of results
     */
    public static Cursor getAllAlarms() {
        BAlarmDatabase alarmDb = getAlarmDb();
        Cursor cursor = null;
        try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            cursor = conn.scan();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Get all alarms in the alarm db for the given source
     *
     * @param source the source to search for
     * @return cursor of results
     */
    public static Cursor getAlarmsForSource(BOrdList source) {
        BAlarmDatabase alarmDb = getAlarmDb();
        Cursor cursor = null;
        try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            cursor = conn.getAlarmsForSource(source);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Clears the alarm record in the alarm database for the given alarm record and context
     *
     * @param alarmRecord The alarm record to clear.
     * @param context     The context of the alarm record.
     * @throws IOException if an I/O exception occurs during the alarm clearing process.
     */
    public static void clearAlarm(BAlarmRecord alarmRecord, Context context) throws IOException {
        // First, find the originating source
        BIAlarmSource source = getAlarmSource(alarmRecord);

        // Clear the alarm
        BAlarmDatabase alarmDb = getAlarmDb();
        try (AlarmDbConnection conn = alarmDb.getDbConnection(null)) {
            conn.clearRecord(alarmRecord.getUuid(), context);
        }

        // Update Alarm Sum count if it's Info
        if (source instanceof BEnvironetSnmpTraps) {
            // This is a trap, update the count of the Alarm Sum
            BEnvironetSnmpTraps trapsComponent = (BEnvironetSnmpTraps) source;
            // A traps component sits two levels below its device, and that device is expected to
            // have an "AlarmSum" child.
            BComponent device = trapsComponent.getParent().getParentComponent();
            BAlarmSum alarmSum = (BAlarmSum) device.get("AlarmSum");
            alarmSum.updateInfoCount();
            alarmSum.updateCounts();
        }
    }

    /**
     * Finds all alarm records for a given device.
     *
     * @param component The device for which to find alarm records.
     * @return A list of BAlarmRecord objects that belong to the given device.
     */
    public static List<BAlarmRecord> getAlarmsForDevice(BComponent component) {
        List<BAlarmRecord> alarms = new ArrayList<>();
        Cursor cursor = getAllAlarms();
        // Every record in the database is scanned and filtered here, so cost grows with the whole
        // database, not with the device.
        while (cursor.next()) {
            Object alarmObj = cursor.get();
            if (alarmObj instanceof BAlarmRecord && isAlarmForDevice(component, (BAlarmRecord) alarmObj)) {
                BAlarmRecord alarmRecord = (BAlarmRecord) alarmObj;
                // A copy is stored so each list entry is its own instance, not the object the
                // cursor returned.
                alarms.add((BAlarmRecord) alarmRecord.newCopy());
            }
        }
        return alarms;
    }

    /**
     * Finds all unacknowledged informational alarm records for a given device.
     *
     * @param device The device for which to find info-unacked alarm records.
     * @return A list of info-unacked BAlarmRecord objects that belong to the given device.
     */
    public static List<BAlarmRecord> getInfoUnackedAlarmsForDevice(BComponent device) {
        List<BAlarmRecord> alarmRecords = getAlarmsForDevice(device);
        List<BAlarmRecord> infoUnackedRecords = new ArrayList<>();
        for (BAlarmRecord alarmRecord : alarmRecords) {
            AlertState alertState = getAlertState(alarmRecord);
            if (alertState == AlertState.INFO_UNACKED) {
                infoUnackedRecords.add(alarmRecord);
            }
        }
        return infoUnackedRecords;
    }

    /**
     * Checks if the given alarm record is associated with the given device component.
     *
     * @param device      The device component to check.
     * @param alarmRecord The alarm record to check.
     * @return true if the alarm record is associated with the device, false otherwise.
     */
    private static boolean isAlarmForDevice(BComponent device, BAlarmRecord alarmRecord) {
        BOrdList source = alarmRecord.getSource();
        for (int i = 0; i < source.size(); i++) {
            BOrd alarmSourceOrd = source.get(i);

            OrdTarget ordTarget;
            // Ords that do not resolve on this station are skipped.
            try {
                ordTarget = alarmSourceOrd.resolve(Sys.getStation());
            } catch (UnresolvedException ue) {
                // might not be on this station
                continue;
            }

            BObject obj = ordTarget.get();

            // A device source must be this exact device. An alarm extension is mapped to its
            // device. A traps component maps to its grandparent.
            if (obj instanceof BDevice) {
                // the source is the device itself
                if (device == obj) {
                    return true;
                }
            } else if (obj instanceof BAlarmSourceExt) {
                BComponent comp = EnvironetUtils.getDeviceForComponentManually((BAlarmSourceExt) obj);
                if (comp == device) {
                    return true;
                }
            } else if (obj instanceof BEnvironetSnmpTraps) {
                BComponent dev = ((BComponent) obj).getParent().getParentComponent();
                if (dev instanceof BDevice && dev == device) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Determines the type of the given alarm record.
     *
     * @param alarmRecord The alarm record to determine the type of.
     * @return The alarm type.
     */
    public static AlarmType getAlarmType(BAlarmRecord alarmRecord) {
        // First, find the originating source
        BIAlarmSource alarmSource = getAlarmSource(alarmRecord);

        AlarmType alarmType;
        if (alarmSource instanceof BEnvironetSnmpTraps) {
            alarmType = AlarmType.INFO;
        } else if (alarmSource instanceof BAlarmSourceExt) {
            if (((BAlarmSourceExt) alarmSource).get("isWarning") != null &&
                    ((BStatusBoolean) ((BAlarmSourceExt) alarmSource).get("isWarning")).getBoolean()) {
                alarmType = AlarmType.WARNING;
            } else {
                alarmType = AlarmType.ALARM;
            }
        } else {
            alarmType = AlarmType.DOWN;
        }
        return alarmType;
    }

    public static String getAlarmSourceName(BAlarmRecord alarmRecord, Context context) {
        String source;
        // Falls back to "Unknown" when the record has no "sourceName" facet.
        if (alarmRecord.getAlarmFacet("sourceName") != null) {
            source = alarmRecord.getAlarmFacet("sourceName").toString(context);

        } else {
            source = "Unknown";
        }
        return source;
    }

    /**
     * Finds the originating source of the given alarm record.
     *
     * @param alarmRecord The alarm record to find the originating source for.
     * @return The originating source as a BIAlarmSource object.
     */
    public static BIAlarmSource getAlarmSource(BAlarmRecord alarmRecord) {
        // The first ord that resolves to an alarm source wins. Returns null when none resolve.
        BIAlarmSource ext = null;
        BOrdList alarmSource = alarmRecord.getSource();
        for (int i = 0; i < alarmSource.size(); i++) {
            BOrd alarmSourceOrd = alarmSource.get(i);
            BObject obj;
            try {
                obj = alarmSourceOrd.resolve(Sys.getStation()).get();
            } catch (UnresolvedException e) {
                // might not be on this station
                continue;
            }
            if (obj instanceof BIAlarmSource) {
                ext = (BIAlarmSource) obj;
                break;
            }
        }
        return ext;
    }

    /**
     * Determines the state of the given alarm record.
     *
     * @param alarmRecord The alarm record to determine the state of.
     * @return The alert state.
     */
    public static AlertState getAlertState(BAlarmRecord alarmRecord) {
        // First, find the originating source
        BIAlarmSource alarmSource = getAlarmSource(alarmRecord);

        AlertState alarmState;
        if (alarmSource instanceof BEnvironetSnmpTraps) {
            alarmState = alarmRecord.getAckRequired() ? AlertState.INFO_UNACKED : AlertState.INFO_ACKED;
        } else if (alarmRecord.getSourceState().equals(BSourceState.normal)) {
            alarmState = alarmRecord.getAckRequired() ? AlertState.NORMAL_UNACKED : AlertState.NORMAL_ACKED;
        } else {
            if (alarmRecord.getAckRequired()) {
                alarmState = AlertState.OFF_NORMAL_UNACKED;
            } else {
                alarmState = AlertState.OFF_NORMAL_ACKED;
            }
        }

        return alarmState;
    }

    /**
     * Gets the notes from the alarm record.
     *
     * @param alarmRecord The alarm record to get the notes from.
     * @param cx          The context in which to get the notes.
     * @return A list of the notes on the alarm record.
     */
    public static List<AlarmDto.Note> getNotes(BAlarmRecord alarmRecord, Context cx) {
        List<AlarmDto.Note> notes = new ArrayList<>();
        BObject facet = alarmRecord.getAlarmFacet("notes");
        if (facet != null) {
            String notesString = facet.toString(cx);

            // Splitting on the headers puts any text before the first header at index 0, so header
            // n pairs with element n. That is why count starts at 1. split drops trailing empty
            // strings, hence the length check.
            String[] noteContents = notesString.split(NOTES_HEADER_PATTERN.pattern());

            Matcher matcher = NOTES_HEADER_PATTERN.matcher(notesString);
            int count = 1;
            while (matcher.find()) {
                String date = matcher.group(1);
                Date createdAt = DateTimeUtils.getDateFromNiagaraDisplayDate(date);
                String createdBy = matcher.group(2);

                String content = null;
                if (noteContents.length > count) {
                    content = noteContents[count].trim();
                }

                // Headers with empty or missing content give no note. setNotes likewise writes no
                // blank notes.
                if (content != null && !content.isEmpty()) {
                    AlarmDto.Note note = new AlarmDto.Note();
                    note.setCreatedBy(createdBy);
                    note.setCreatedTime(createdAt);
                    note.setNote(content);

                    notes.add(note);
                }

                count++;
            }
        }
        return notes;
    }

    /**
     * Upserts notes on the alarm record.
     *
     * @param alarmRecord The alarm record to set notes on.
     * @param notes       The list of notes to set.
     */
    public static void setNotes(BAlarmRecord alarmRecord, List<AlarmDto.Note> notes) throws IOException {
        StringBuilder result = new StringBuilder();

        // Sorts the caller's list in place by created time. A null created time fails the
        // comparison.
        notes.sort(Comparator.comparing(AlarmDto.Note::getCreatedTime));

        for (AlarmDto.Note note : notes) {
            // Each note is written as a header line, the content, and a blank line, in the form
            // getNotes parses.
            if (!note.getNote().trim().isEmpty()) {
                String createdAt = DateTimeUtils.getNiagaraDisplayDate(note.getCreatedTime());
                // Header-like lines inside the content are escaped so a later getNotes does not
                // split the note there.
                String content = escapeNote(note.getNote());
                String createdBy = note.getCreatedBy();

                result.append("## ").append(createdAt).append(" - ").append(createdBy).append(" ##");
                result.append(System.getProperty("line.separator"));
                result.append(content);
                result.append(System.getProperty("line.separator"));
                result.append(System.getProperty("line.separator"));
            }
        }

        BFacets noteFacets = BFacets.make("notes", result.toString());
        // The new "notes" facet is combined with the existing alarm data so the record's other
        // facets are kept.
        BFacets alarmFacets = BFacets.make(alarmRecord.getAlarmData(), noteFacets);

        alarmRecord.setAlarmData(alarmFacets);

        // The record changes only in memory until it is written back here.
        try (AlarmDbConnection conn = getAlarmDb().getDbConnection(null)) {
            conn.update(alarmRecord);
        }
    }

    /**
     * Move AlarmSum from source to destination
     * */
    public static void moveAlarmClassToDifferentFolder(BComponent sourceComponent, BComponent destinationComponent){
        // The AlarmSum is removed from the source before it is added to the destination, and it
        // keeps the name "AlarmSum" so lookups by that name still find it.
        BComponent alarmSum = (BComponent)sourceComponent.get("AlarmSum");
        if(alarmSum == null){
            return;
        }
        sourceComponent.remove(alarmSum.getName());
        destinationComponent.add("AlarmSum", alarmSum);
    }

    /**
     * Escape additional "## dd-MMM-yy HH:mm tz - username ##" lines in the note
     *
     * @param noteContent the note to escape
     * @return the escaped note
     */
    private static String escapeNote(String noteContent) {
        Matcher matcher = NOTES_HEADER_PATTERN.matcher(noteContent);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            // group(0) is the full match
            // drop the first and last '#' so the line no longer reads as a header
            String text = matcher.group(0);
            // Dropping one '#' at each end leaves "# ... #", which the header pattern no longer
            // matches. quoteReplacement keeps any '$' or '\' in the author text literal.
            text = text.substring(1, text.length() - 1);

            matcher.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }
}
