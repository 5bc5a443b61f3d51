/*
 * Maps a device's SNMP settings: version and transport, ping OIDs and MIB file, a community
 * string, a v3 user with authentication and privacy protocols and their passwords, and trap
 * handling with an alarm class for received traps.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * SNMP settings of a device's network config, which owns this row. It has no audit fields: its
 * "version" is the SNMP version, not an optimistic-locking counter.
 */
@Entity
@Table(name = "snmp_network_config")
@Data
@EqualsAndHashCode(callSuper = true)
public class SnmpNetworkConfigEntity extends BaseIdentifierEntity {

    @Enumerated(EnumType.STRING)
    private SnmpVersion version;

    @Enumerated(EnumType.STRING)
    private SnmpTransport transport;

    /**
     * All ping OIDs sit in one string column; nothing here fixes how several are joined.
     */
    private String pingOids;

    private String mibFile;

    private String communityString;

    private String v3UserName;

    /**
     * Both v3 protocols are enums stored by name, each paired with the password column that
     * follows it.
     */
    @Enumerated(EnumType.STRING)
    private SnmpV3Authentication v3AuthProtocol;

    private String v3AuthPassword;

    @Enumerated(EnumType.STRING)
    private SnmpV3Privacy v3PrivacyProtocol;

    private String v3PrivacyPassword;

    /**
     * This and forcePollOnTrap are nullable Booleans with no default set here.
     */
    private Boolean trapsEnabled;

    private Boolean forcePollOnTrap;

    /**
     * Deleting an alarm class repoints this to the default class with a bulk update.
     */
    @ManyToOne
    @JoinColumn(name = "trap_alarm_class_id")
    private AlarmClassEntity trapAlarmClass;
}
