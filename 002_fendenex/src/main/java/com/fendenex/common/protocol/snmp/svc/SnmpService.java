package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;

import java.io.IOException;

/**
 * A client bound to one agent address and configuration, as built by SnmpServiceManager.make.
 * Requests return the resulting variable bindings.
 */
public abstract interface SnmpService {
    public abstract void setSocketTimeout(int timeout);

    public abstract void closeConnection()
            throws IOException;

    public abstract SnmpVarBindList getMIBEntry(String oid)
            throws IOException, SnmpGetException;

    public abstract SnmpVarBindList getMIBEntry(String[] oids)
            throws IOException, SnmpGetException;

    public abstract SnmpVarBindList getNextMIBEntry(String oid)
            throws IOException, SnmpGetException;

    public abstract SnmpVarBindList setMIBEntry(String oid, SnmpObject value)
            throws IOException, SnmpSetException;

    public abstract SnmpVarBindList setMIBEntry(String[] oids, SnmpObject[] values)
            throws IOException, SnmpSetException;

    public abstract SnmpVarBindList retrieveMIBTable(String oid)
            throws IOException, SnmpGetException;

    /**
     * The caller supplies the SNMPv1 trap header fields: enterprise, agent address, trap ids and
     * timestamp. sendTrap takes only variable bindings.
     */
    public abstract void sendV1Trap(SnmpV1TrapParameters trapParameters, SnmpVarBindList varBindList)
            throws IOException;

    public abstract void sendTrap(SnmpVarBindList varBindList)
            throws IOException;

    /**
     * Sends an SNMPv2 trap that opens with the two bindings a notification starts with: sysUpTime.0
     * carrying the timestamp (TimeTicks, hundredths of a second since the sender started) and
     * snmpTrapOID.0. A snmpTrapOID.0 binding in the list is moved up to second place; without one,
     * the notification OID is the longest OID prefix that all the list's bindings share above
     * their last sub-identifier (an empty list, or bindings with nothing in common, give
     * IllegalArgumentException). The caller's bindings follow in their order; the list itself is
     * left unchanged.
     */
    public abstract void sendTrap(SnmpVarBindList varBindList, long timestamp)
            throws IOException;

    /**
     * Unlike a trap, an inform returns bindings and can fail with SnmpRequestException.
     */
    public abstract SnmpVarBindList sendInform(SnmpVarBindList varBindList)
            throws IOException, IllegalArgumentException, SnmpRequestException;

    /**
     * An inform with the same leading sysUpTime.0 and snmpTrapOID.0 bindings as the timestamped
     * sendTrap; it waits for the receiver's acknowledgement and returns its bindings.
     */
    public abstract SnmpVarBindList sendInform(SnmpVarBindList varBindList, long timestamp)
            throws IOException, IllegalArgumentException, SnmpRequestException;
}
