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
     * Unlike a trap, an inform returns bindings and can fail with SnmpRequestException.
     */
    public abstract SnmpVarBindList sendInform(SnmpVarBindList varBindList)
            throws IOException, IllegalArgumentException, SnmpRequestException;
}
