/*
 * Carries the SNMP part of a device's network settings: version and transport, the community
 * string, the v3 user with its protocols and passwords, and trap handling. Passwords come in on
 * requests, and on reads the two PasswordSet flags tell whether one is stored, since the password
 * itself is hidden.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * SNMP settings of a networked device. Wrapper types throughout, so a value left out of a request
 * or template stays null and is not applied.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpNetworkConfigDto {

    private SnmpVersion version;

    private SnmpTransport transport;

    /**
     * Comma-separated OIDs read to check that the device answers.
     */
    private String pingOids;

    private String mibFile;

    /**
     * SNMP v1 and v2c use this; v3 uses the user and protocol fields below instead.
     */
    private String communityString;

    private String v3UserName;

    private SnmpV3Authentication v3AuthProtocol;

    /**
     * Under the null rule above, a request without this field keeps the stored password, so a
     * client that sees v3AuthPasswordSet as true can leave it out.
     */
    private String v3AuthPassword;

    /**
     * Output only: true when a password is stored and the auth protocol is not NONE, so clients
     * can tell a hidden password from a missing one.
     */
    private Boolean v3AuthPasswordSet;

    private SnmpV3Privacy v3PrivacyProtocol;

    private String v3PrivacyPassword;

    /**
     * Output only, like v3AuthPasswordSet.
     */
    private Boolean v3PrivacyPasswordSet;

    private Boolean trapsEnabled;

    private Boolean forcePollOnTrap;

    /**
     * Alarm class of the alarms raised for received traps; only its id is stored.
     */
    private AlarmClassDto trapAlarmClass;
}
