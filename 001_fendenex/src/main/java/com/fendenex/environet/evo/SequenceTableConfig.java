/*
 * Collects the names used for table-based id generation: the generator, its table, two column
 * names, and one constant per sequence. The static block copies every sequence constant, in
 * declaration order, into SEQUENCE_NAMES. PersistenceListener walks that list at startup to reject
 * duplicates and to insert a row for any sequence the database does not have yet.
 */
package com.fendenex.environet.evo;

import java.util.ArrayList;
import java.util.List;

public class SequenceTableConfig {
    // Table generator and table used to generate sequences; the sequence names are loaded at startup.
    public static final String TABLE_GENERATOR_NAME = "TABLE_GEN";
    /**
     * These generator, table and column names are plain strings; nothing in this class reads them.
     */
    public static final String TABLE_GENERATOR_TABLE = "SEQUENCE_TABLE";
    public static final String PK_COLUMN_NAME = "SEQ_NAME";
    public static final String VALUE_COLUMN_NAME = "SEQ_COUNT";

    /**
     * Each constant's value equals its own name, so the string written as a row name matches the
     * Java identifier. A new sequence needs both a constant here and an add call in the static
     * block below.
     */
    public static final String DEVICE_CONNECTION_INFO_SEQ = "DEVICE_CONNECTION_INFO_SEQ";
    public static final String DEVICE_EMAIL_CONFIG_SEQ = "DEVICE_EMAIL_CONFIG_SEQ";
    public static final String DEVICE_EMAIL_TARGET_SEQ = "DEVICE_EMAIL_TARGET_SEQ";
    public static final String DEVICE_HTTP_CONFIG_SEQ = "DEVICE_HTTP_CONFIG_SEQ";
    public static final String DEVICE_HTTP_USER_SEQ = "DEVICE_HTTP_USER_SEQ";
    public static final String DEVICE_LOG_SEQ = "DEVICE_LOG_SEQ";
    public static final String DEVICE_NETWORK_CONFIG_SEQ = "DEVICE_NETWORK_CONFIG_SEQ";
    public static final String DEVICE_SEQ = "DEVICE_SEQ";
    public static final String DEVICE_SNMP_CONFIG_SEQ = "DEVICE_SNMP_CONFIG_SEQ";
    public static final String DEVICE_SNMP_TRAP_TARGET_SEQ = "DEVICE_SNMP_TRAP_TARGET_SEQ";
    public static final String DEVICE_SNMP_V3_CONFIG_SEQ = "DEVICE_SNMP_V3_CONFIG_SEQ";
    public static final String DEVICE_SYSTEM_CONFIG_SEQ = "DEVICE_SYSTEM_CONFIG_SEQ";
    public static final String FIRMWARE_SEQ = "FIRMWARE_SEQ";
    public static final String FIRMWARE_UPDATE_JOB_DETAILS_SEQ = "FIRMWARE_UPDATE_JOB_DETAILS_SEQ";
    public static final String HARDWARE_SCAN_JOB_DETAILS_SEQ = "HARDWARE_SCAN_JOB_DETAILS_SEQ";
    public static final String HARDWARE_SNAPSHOT_CONNECTION_INFO_SEQ = "HARDWARE_SNAPSHOT_CONNECTION_INFO_SEQ";
    public static final String HARDWARE_SNAPSHOT_EMAIL_CONFIG_SEQ = "HARDWARE_SNAPSHOT_EMAIL_CONFIG_SEQ";
    public static final String HARDWARE_SNAPSHOT_EMAIL_TARGET_SEQ = "HARDWARE_SNAPSHOT_EMAIL_TARGET_SEQ";
    public static final String HARDWARE_SNAPSHOT_HTTP_CONFIG_SEQ = "HARDWARE_SNAPSHOT_HTTP_CONFIG_SEQ";
    public static final String HARDWARE_SNAPSHOT_HTTP_USER_SEQ = "HARDWARE_SNAPSHOT_HTTP_USER_SEQ";
    public static final String HARDWARE_SNAPSHOT_NETWORK_CONFIG_SEQ = "HARDWARE_SNAPSHOT_NETWORK_CONFIG_SEQ";
    public static final String HARDWARE_SNAPSHOT_SEQ = "HARDWARE_SNAPSHOT_SEQ";
    public static final String HARDWARE_SNAPSHOT_SNMP_CONFIG_SEQ = "HARDWARE_SNAPSHOT_SNMP_CONFIG_SEQ";
    public static final String HARDWARE_SNAPSHOT_SNMP_TRAP_TARGET_SEQ = "HARDWARE_SNAPSHOT_SNMP_TRAP_TARGET_SEQ";
    public static final String HARDWARE_SNAPSHOT_SNMP_V3_CONFIG_SEQ = "HARDWARE_SNAPSHOT_SNMP_V3_CONFIG_SEQ";
    public static final String HARDWARE_SNAPSHOT_SYSTEM_CONFIG_SEQ = "HARDWARE_SNAPSHOT_SYSTEM_CONFIG_SEQ";
    public static final String HARDWARE_UPDATE_JOB_SEQ = "HARDWARE_UPDATE_JOB_SEQ";
    public static final String JOB_BATCH_SEQ = "JOB_BATCH_SEQ";
    public static final String JOB_SEQ = "JOB_SEQ";

    /**
     * Holds 29 names, one per sequence constant above. PersistenceListener throws on a duplicate
     * entry and creates a row with count 1 for each name it does not find in the database. A
     * constant left out of this list therefore gets no row from that listener.
     */
    public static final List<String> SEQUENCE_NAMES;
    static {
        // Allocate the sequence name list and populate it
        ArrayList<String> sequenceList = new ArrayList<>();
        // The order matches the constant declarations, and PersistenceListener logs and inserts
        // missing names in this same order.
        sequenceList.add(DEVICE_CONNECTION_INFO_SEQ);
        sequenceList.add(DEVICE_EMAIL_CONFIG_SEQ);
        sequenceList.add(DEVICE_EMAIL_TARGET_SEQ);
        sequenceList.add(DEVICE_HTTP_CONFIG_SEQ);
        sequenceList.add(DEVICE_HTTP_USER_SEQ);
        sequenceList.add(DEVICE_LOG_SEQ);
        sequenceList.add(DEVICE_NETWORK_CONFIG_SEQ);
        sequenceList.add(DEVICE_SEQ);
        sequenceList.add(DEVICE_SNMP_CONFIG_SEQ);
        sequenceList.add(DEVICE_SNMP_TRAP_TARGET_SEQ);
        sequenceList.add(DEVICE_SNMP_V3_CONFIG_SEQ);
        sequenceList.add(DEVICE_SYSTEM_CONFIG_SEQ);
        sequenceList.add(FIRMWARE_SEQ);
        sequenceList.add(FIRMWARE_UPDATE_JOB_DETAILS_SEQ);
        sequenceList.add(HARDWARE_SCAN_JOB_DETAILS_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_CONNECTION_INFO_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_EMAIL_CONFIG_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_EMAIL_TARGET_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_HTTP_CONFIG_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_HTTP_USER_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_NETWORK_CONFIG_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_SNMP_CONFIG_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_SNMP_TRAP_TARGET_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_SNMP_V3_CONFIG_SEQ);
        sequenceList.add(HARDWARE_SNAPSHOT_SYSTEM_CONFIG_SEQ);
        sequenceList.add(HARDWARE_UPDATE_JOB_SEQ);
        sequenceList.add(JOB_BATCH_SEQ);
        sequenceList.add(JOB_SEQ);

        // Assigned here rather than at the declaration because the static final field must be set
        // exactly once, after the list is filled. The field refers to this same ArrayList, not a
        // copy.
        SEQUENCE_NAMES = sequenceList;
    }
}
