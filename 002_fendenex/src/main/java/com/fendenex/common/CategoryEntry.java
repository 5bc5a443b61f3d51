/*
 * Defines, per data set category, the entries that are not points, each with its value type,
 * system feature and whether it holds several values. Each nested class holds a category's
 * constants plus a private unmodifiable list of them in a fixed order. getCategoryEntries picks
 * that list for a category. categoryHasEntry searches the list, adding the circuit enclosure
 * entries for devices, to decide whether a name is a fixed entry or a point. Nothing can create
 * Entry instances outside this class, so the constants are the only entries.
 */
package com.fendenex.common;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.svc.SystemFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The fixed entries of the data set categories, grouped by category. An entry is selected by its
 * name (the constant's name, matched without regard to case); every other entry name of a
 * category that has points refers to a point.
 * <p>
 * CIRCUIT_ENCLOSURE holds the entries that only devices with a circuit enclosure (BCM) have. They
 * are device entries, but not listed for every device.
 */
public final class CategoryEntry {

    /**
     * Entries of an alarm record; the tenant entries belong to the TENANTS feature, and all others
     * to CORE.
     */
    public static final class ALARM {
        public static final Entry DATE_TIME = new Entry("DATE_TIME", EntryType.NON_NUMERIC);
        public static final Entry SOURCE = new Entry("SOURCE", EntryType.NON_NUMERIC);
        public static final Entry RETURN_DATE_TIME = new Entry("RETURN_DATE_TIME", EntryType.NON_NUMERIC);
        // milliseconds from alarm to return to normal
        public static final Entry DURATION = new Entry("DURATION", EntryType.NUMERIC);
        public static final Entry ACK_DATE_TIME = new Entry("ACK_DATE_TIME", EntryType.NON_NUMERIC);
        // milliseconds from alarm to acknowledgement
        public static final Entry TIME_TO_ACK = new Entry("TIME_TO_ACK", EntryType.NUMERIC);
        public static final Entry ALARM_VALUE = new Entry("ALARM_VALUE", EntryType.NON_NUMERIC);
        public static final Entry ACKED_USER = new Entry("ACKED_USER", EntryType.NON_NUMERIC);
        public static final Entry DEVICE = new Entry("DEVICE", EntryType.NON_NUMERIC);
        public static final Entry RACK = new Entry("RACK", EntryType.NON_NUMERIC);
        public static final Entry GROUP = new Entry("GROUP", EntryType.NON_NUMERIC);
        public static final Entry LOCATION = new Entry("LOCATION", EntryType.NON_NUMERIC);
        public static final Entry CIRCUIT = new Entry("CIRCUIT", EntryType.NON_NUMERIC);
        public static final Entry TENANT_NAME = new Entry("TENANT_NAME", EntryType.NON_NUMERIC, SystemFeature.TENANTS);
        public static final Entry TENANT_ID = new Entry("TENANT_ID", EntryType.NON_NUMERIC, SystemFeature.TENANTS);
        public static final Entry POINT = new Entry("POINT", EntryType.NON_NUMERIC);
        public static final Entry ALARM_TYPE = new Entry("ALARM_TYPE", EntryType.NON_NUMERIC);

        /**
         * This order is the order in which the entries are listed for the category.
         */
        private static final List<Entry> ENTRIES = entries(DATE_TIME, SOURCE, RETURN_DATE_TIME, DURATION,
                ACK_DATE_TIME, TIME_TO_ACK, ALARM_VALUE, ACKED_USER, DEVICE, RACK, GROUP, LOCATION, CIRCUIT,
                TENANT_NAME, TENANT_ID, POINT, ALARM_TYPE);

        private ALARM() {
        }
    }

    /**
     * Has no category of its own; categoryHasEntry adds these entries only when the category is
     * DEVICE.
     */
    public static final class CIRCUIT_ENCLOSURE {
        public static final Entry CIRCUIT_NUMBERING = new Entry("CIRCUIT_NUMBERING", EntryType.NON_NUMERIC);
        public static final Entry PANEL_SIDES = new Entry("PANEL_SIDES", EntryType.NUMERIC);
        public static final Entry TERMINALS_PER_SIDE = new Entry("TERMINALS_PER_SIDE", EntryType.NUMERIC);

        private static final List<Entry> ENTRIES = entries(CIRCUIT_NUMBERING, PANEL_SIDES, TERMINALS_PER_SIDE);

        private CIRCUIT_ENCLOSURE() {
        }
    }

    public static final class DEVICE {
        public static final Entry ALARM_COUNT = new Entry("ALARM_COUNT", EntryType.NUMERIC);

        private static final List<Entry> ENTRIES = entries(ALARM_COUNT);

        private DEVICE() {
        }
    }

    public static final class MAINTENANCE {
        public static final Entry NAME = new Entry("NAME", EntryType.NON_NUMERIC);
        public static final Entry SCHEDULED_START = new Entry("SCHEDULED_START", EntryType.NON_NUMERIC);
        public static final Entry SCHEDULED_END = new Entry("SCHEDULED_END", EntryType.NON_NUMERIC);
        // milliseconds
        public static final Entry SCHEDULED_DURATION = new Entry("SCHEDULED_DURATION", EntryType.NUMERIC);
        public static final Entry ACTUAL_START = new Entry("ACTUAL_START", EntryType.NON_NUMERIC);
        public static final Entry ACTUAL_END = new Entry("ACTUAL_END", EntryType.NON_NUMERIC);
        // milliseconds
        public static final Entry ACTUAL_DURATION = new Entry("ACTUAL_DURATION", EntryType.NUMERIC);
        public static final Entry STATUS = new Entry("STATUS", EntryType.NON_NUMERIC);
        // one value per device path
        public static final Entry DEVICES = new Entry("DEVICES", EntryType.NON_NUMERIC, SystemFeature.CORE, true);

        private static final List<Entry> ENTRIES = entries(NAME, SCHEDULED_START, SCHEDULED_END, SCHEDULED_DURATION,
                ACTUAL_START, ACTUAL_END, ACTUAL_DURATION, STATUS, DEVICES);

        private MAINTENANCE() {
        }
    }

    public static final class POINT {
        public static final Entry HISTORY_STATE = new Entry("HISTORY_STATE", EntryType.NON_NUMERIC);
        public static final Entry HISTORY_FAULT_CAUSE = new Entry("HISTORY_FAULT_CAUSE", EntryType.NON_NUMERIC);

        private static final List<Entry> ENTRIES = entries(HISTORY_STATE, HISTORY_FAULT_CAUSE);

        private POINT() {
        }
    }

    private CategoryEntry() {
    }

    /**
     * Whether the name is one of the category's own entries rather than a point; device entries
     * include the circuit enclosure entries.
     */
    public static boolean categoryHasEntry(String entryName, DataSetQuery.Category category) {
        // The entry lists are unmodifiable, so the copy is needed before the enclosure entries are
        // added; addAll on the original would throw UnsupportedOperationException.
        List<Entry> entries = new ArrayList<>(getCategoryEntries(category));
        if (category == DataSetQuery.Category.DEVICE) {
            entries.addAll(CIRCUIT_ENCLOSURE.ENTRIES);
        }
        // Example: (" panel_sides ", DEVICE) searches ALARM_COUNT, CIRCUIT_NUMBERING, PANEL_SIDES
        // and TERMINALS_PER_SIDE, and matches PANEL_SIDES after the trim and case-blind compare,
        // so true. A null name or null category always gives false.
        for (Entry entry : entries) {
            if (entry.equalsName(entryName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entries every data set of the category has, in a fixed order; an empty list for a
     * category without such entries or for null. The list cannot be changed.
     */
    public static List<Entry> getCategoryEntries(DataSetQuery.Category category) {
        // Needed because a switch on a null enum throws NullPointerException.
        if (category == null) {
            return Collections.emptyList();
        }
        switch (category) {
            case ALARM:
                return ALARM.ENTRIES;
            case DEVICE:
                return DEVICE.ENTRIES;
            case MAINTENANCE:
                return MAINTENANCE.ENTRIES;
            case POINT:
                return POINT.ENTRIES;
            // Categories without fixed entries reach here, so every name in them is taken as a
            // point.
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Arrays.asList is fixed in size but could still have elements replaced; the unmodifiable
     * wrapper blocks that as well.
     */
    private static List<Entry> entries(Entry... entries) {
        return Collections.unmodifiableList(Arrays.asList(entries));
    }

    /**
     * One fixed entry of a category: its name, the type of its values, the system feature it
     * belongs to, and whether it holds a collection of values rather than one value.
     */
    public static final class Entry {
        private final String name;
        private final EntryType type;
        private final SystemFeature feature;
        private final boolean collection;

        /**
         * The short constructors fill in the defaults: the CORE feature and a single value.
         */
        private Entry(String name, EntryType type) {
            this(name, type, SystemFeature.CORE);
        }

        private Entry(String name, EntryType type, SystemFeature feature) {
            this(name, type, feature, false);
        }

        private Entry(String name, EntryType type, SystemFeature feature, boolean collection) {
            this.name = name;
            this.type = type;
            this.feature = feature;
            this.collection = collection;
        }

        /**
         * The name clients send as the entry name, upper case.
         */
        public String name() {
            return name;
        }

        public EntryType getType() {
            return type;
        }

        public SystemFeature getFeature() {
            return feature;
        }

        public boolean isCollection() {
            return collection;
        }

        /**
         * Compares without regard to case or surrounding blanks; false for null.
         */
        public boolean equalsName(String entryName) {
            // The stored name is the upper-case constant name, so " alarm_count" and "Alarm_Count"
            // both match ALARM_COUNT.
            return entryName != null && name.equalsIgnoreCase(entryName.trim());
        }
    }

    /**
     * The type of an entry's values: whether they are numbers and whether they can come from
     * history.
     */
    public enum EntryType {
        /**
         * Each constant is a fixed pair of flags (numeric, historical); the four constants cover
         * all four combinations.
         */
        HISTORICAL(false, true),
        NON_NUMERIC(false, false),
        NUMERIC(true, false),
        NUMERIC_HISTORICAL(true, true);

        private final boolean numeric;
        private final boolean historical;

        private EntryType(boolean numeric, boolean historical) {
            this.numeric = numeric;
            this.historical = historical;
        }

        public boolean isNumeric() {
            return numeric;
        }

        public boolean isHistorical() {
            return historical;
        }
    }
}
