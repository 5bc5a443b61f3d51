/*
 * Carries one result row of an analytics query. A builder sets the category and id, fills the
 * descriptive fields that fit the category, and appends one Entry per entry selector. Each Entry
 * holds a list of Values, each a value text with the time it stands for, plus point details when
 * the entry comes from a point. The tenant lists are created on first add, while the entries list
 * exists from the start.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One data set of an analytics query: an instance of the queried category (a device, a rack, an
 * alarm...) with one entry per entry selector of the query. The fields between displayName and
 * entries describe the instance so that queries can filter on them; each builder fills those that
 * apply to its category.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetDto {

    /**
     * Name of the DataSetQuery.Category constant of the instance.
     */
    private String category;

    /**
     * Id of the instance within its category.
     */
    private String categoryId;

    private String displayName;

    private String path;
    private String siteName;
    private String rackName;
    private String deviceName;
    private String circuitName;
    private String groupPath;
    private String alarmSource;
    private Date alarmTime;
    private String maintenanceName;
    private String maintenanceActualStart;

    /**
     * Stay null until the first add.
     */
    private List<String> tenantIds;
    /**
     * Filled by addTenantName; like tenantIds, it stays null until the first add, and the two
     * lists are filled with separate calls.
     */
    private List<String> tenantNames;

    /**
     * Starts empty, so that a data set without entries read back from XML has an empty list, not
     * null.
     */
    private List<Entry> entries = new ArrayList<>();

    /**
     * Creates the list on first use; duplicates are kept.
     */
    public void addTenantId(String tenantId) {
        if (tenantIds == null) {
            tenantIds = new ArrayList<>();
        }
        tenantIds.add(tenantId);
    }

    public void addTenantName(String tenantName) {
        if (tenantNames == null) {
            tenantNames = new ArrayList<>();
        }
        tenantNames.add(tenantName);
    }

    /**
     * Removes the first entry equal to the given one; does nothing when there are no entries.
     */
    public void removeEntry(Entry entry) {
        // The guard covers a list set to null through setEntries.
        if (entries != null) {
            // Matches by Lombok's equals over all fields, so only an entry equal in label, values
            // and point details is removed.
            entries.remove(entry);
        }
    }

    /**
     * The values of one entry selector for the instance. A point-backed entry also carries the
     * point's id, units, status and the enabled alarm and warning limits.
     */
    @Data
    @NoArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entry {

        /**
         * The selector's label, unique within the query.
         */
        private String label;

        /**
         * Set by the builder after construction, so it is null until then.
         */
        private List<Value> values;

        private String pointId;
        private String units;
        private ComponentStatus status;
        private String alarmLowLimit;
        private String alarmHighLimit;
        private String warnLowLimit;
        private String warnHighLimit;

        /**
         * Starts the entry of the given selector for an instance of the given category; the
         * values are left to the builder.
         */
        public Entry(DataSetQuery.EntrySelector entrySelector, DataSetQuery.Category category) {
            // Only the label is taken from the selector; the other fields are left for the
            // builder.
            this.label = entrySelector.getEntryLabel();
        }

        /**
         * One value of an entry, with the ISO 8601 time it stands for.
         */
        @Data
        @NoArgsConstructor
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Value {
            private String value;
            private String timestamp;

            public Value(String value, String timestamp) {
                this.value = value;
                this.timestamp = timestamp;
            }

            /**
             * A value that stands for no particular time, such as one element of a collection.
             */
            public Value(String value) {
                // Leaves timestamp null.
                this.value = value;
            }
        }
    }
}
