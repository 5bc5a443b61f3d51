/*
 * Forwards unacknowledged alarm records to SNMP. Depending on two boolean properties, handleAlarm
 * sends each one as a notification to the configured trap recipient, adds it to the alarm table of
 * the station's first Environet SNMP agent, or does both. Both paths turn the record into the same
 * fourteen variable bindings, numbered under the agent's enterprise OID plus a fixed trap subtree.
 * The SNMP connection in commIntf is opened on the first send and guarded by commSync; it is
 * rebuilt when a property changes and closed on stop. started() looks up the agent and resets the
 * uptime origin used for trap timestamps, and the table path repeats the lookup if it failed.
 */
package com.fendenex.environet.alarm;

import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpV1TrapParameters;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.tridium.snmp.mib.table.AlarmEntry;

import java.io.IOException;
import java.util.List;

import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.sys.BLink;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Sends alarm info as an SNMP notification and/or adds it to the SNMP agent's
 * alarm table. Acknowledged alarms are ignored.
 */
public class BEnvironetSnmpRecipient extends BAlarmRecipient {

    /*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/
/*@ $com.fendenex.environet.alarm.BEnvironetSnmpRecipient(1933827682)1.0$ @*/

    //region Property "sendTrap"

    /**
     * Slot for the {@code sendTrap} property.
     *
     * @see #getSendTrap
     * @see #setSendTrap
     */
    public static final Property sendTrap = newProperty(0, false, null);

    /**
     * Get the {@code sendTrap} property.
     *
     * @see #sendTrap
     */
    public boolean getSendTrap() {
        return getBoolean(sendTrap);
    }

    /**
     * Set the {@code sendTrap} property.
     *
     * @see #sendTrap
     */
    public void setSendTrap(boolean v) {
        setBoolean(sendTrap, v, null);
    }

    //endregion

    //region Property "addToSnmpAlarmTable"

    /**
     * Slot for the {@code addToSnmpAlarmTable} property.
     *
     * @see #getAddToSnmpAlarmTable
     * @see #setAddToSnmpAlarmTable
     */
    public static final Property addToSnmpAlarmTable = newProperty(0, false, null);

    /**
     * Get the {@code addToSnmpAlarmTable} property.
     *
     * @see #addToSnmpAlarmTable
     */
    public boolean getAddToSnmpAlarmTable() {
        return getBoolean(addToSnmpAlarmTable);
    }

    /**
     * Set the {@code addToSnmpAlarmTable} property.
     *
     * @see #addToSnmpAlarmTable
     */
    public void setAddToSnmpAlarmTable(boolean v) {
        setBoolean(addToSnmpAlarmTable, v, null);
    }

    //endregion

    //region Property "trapRecipient"

    /**
     * Slot for the {@code trapRecipient} property.
     *
     * @see #getTrapRecipient
     * @see #setTrapRecipient
     */
    public static final Property trapRecipient = newProperty(0, BSnmpParameters.makeTrap("0.0.0.0"), null);

    /**
     * Get the {@code trapRecipient} property.
     *
     * @see #trapRecipient
     */
    public BSnmpParameters getTrapRecipient() {
        return (BSnmpParameters) get(trapRecipient);
    }

    /**
     * Set the {@code trapRecipient} property.
     *
     * @see #trapRecipient
     */
    public void setTrapRecipient(BSnmpParameters v) {
        set(trapRecipient, v, null);
    }

    //endregion

    //region Property "notificationType"

    /**
     * Slot for the {@code notificationType} property.
     *
     * @see #getNotificationType
     * @see #setNotificationType
     */
    public static final Property notificationType = newProperty(0, BSnmpNotificationType.DEFAULT, null);

    /**
     * Get the {@code notificationType} property.
     *
     * @see #notificationType
     */
    public BSnmpNotificationType getNotificationType() {
        return (BSnmpNotificationType) get(notificationType);
    }

    /**
     * Set the {@code notificationType} property.
     *
     * @see #notificationType
     */
    public void setNotificationType(BSnmpNotificationType v) {
        set(notificationType, v, null);
    }

    //endregion

    //region Type

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetSnmpRecipient.class);

    /*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/
    //endregion Type

    //region Fields
    private SnmpService commIntf = null;
    /**
     * Lock object for commIntf. sendTrap, changed and stopped all take it, so a connection is not
     * closed or replaced while a send on it is in progress.
     */
    private Object commSync = new Object();
    /**
     * Origin, in Clock ticks, of the uptime sent as the trap timestamp. It is reset in started()
     * and atSteadyState().
     */
    private long startTime = Clock.ticks();
    /**
     * Ord of the alarm class that started() links to this recipient when it has no links.
     */
    public static String defaultAlarmOrd = "station:|slot:/Services/AlarmService/defaultAlarmClass";
    /**
     * Enterprise OID sent with v1 traps whose generic trap id is not 6; see
     * getEnterpriseOidToSend.
     */
    public static String SNMP_OID = "1.3.6.1.2.1.11";
    /**
     * Subtree placed between the enterprise OID and the binding index by getTrapOid, which strips
     * its leading and trailing dots.
     */
    public static String TRAP_OID_SUB_TREE = "1.3.1";
    /**
     * Agent whose alarm table receives alarms and whose enterprise OID roots every binding OID. It
     * stays null until setSnmpAgent finds one.
     */
    BEnvironetSnmpAgent stationAgent = null;
    //endregion

    //region BComponent methods

    /**
     * If this component has no links, links the default alarm class to it.
     */
    @Override
    public void started() {
        // Only a component with no links gets the default link, so a recipient that already has
        // links is left as it is. The link feeds the alarm class's alarm slot into this
        // component's routeAlarm slot, enabled.
        if (getLinks() == null || getLinks().length == 0) {
            BLink link = new BLink(
                    BOrd.make(defaultAlarmOrd),
                    "alarm",
                    "routeAlarm",
                    true
            );
            add(null, link);
            String mess = String.format(
                    "%s: Added routeAlarm link to default alarm class",
                    getName()
            );
            EnvironetLogging.coreMessage(this, mess);
        }
        // Resets the uptime origin so trap timestamps count from this start.
        startTime = Clock.ticks();
        this.setSnmpAgent();
    }

    @Override
    public void stopped() {
        // Closing under commSync lets a send in progress finish first. commIntf is cleared even if
        // the close throws, so the next send opens a new connection.
        synchronized (commSync) {
            try {
                if (commIntf != null) {
                    commIntf.closeConnection();
                }
            } catch (Exception ex) {
                EnvironetLogging.coreError(this, "Error closing snmp connection: " + ex.getMessage());
            }
            commIntf = null;
        }
    }


    @Override
    public void changed(Property property, Context context) {
        // Any property change, including the two flags, rebuilds an open connection so new
        // recipient settings take effect. When no connection is open nothing happens, and the next
        // sendTrap opens one with the current settings. If the close or reopen throws IOException,
        // commIntf is left null, which also makes the next send retry.
        synchronized (commSync) {
            try {
                if (commIntf != null) {
                    commIntf.closeConnection();
                    commIntf = getSnmpService();
                }
            } catch (IOException ex) {
                EnvironetLogging.coreError(this, "Error creating snmp connection: " + ex.getMessage());
                commIntf = null;
            }
        }
    }

    @Override
    public void atSteadyState() {
        // Restarts the uptime origin once the station reaches steady state, so timestamps then
        // measure time since that point.
        startTime = Clock.ticks();
    }

    //endregion BComponent methods


    //region Utility

    public String getEnterpriseOid() {
        // Returns an empty string when no agent has been found, and getTrapOid and
        // getEnterpriseOidToSend then build on that empty base.
        String oid = "";
        if (stationAgent != null) {
            oid = stationAgent.getEnterpriseOid();
        }
        return oid;
    }

    public SnmpConfig getSnmpParameters() {
        SnmpConfig params = getTrapRecipient().toSnmpConfig();
        return params;
    }

    /**
     * Builds a new service from the recipient's IP address and SNMP settings on each call. Callers
     * hold commSync and store the result in commIntf.
     */
    private SnmpService getSnmpService() throws IOException {
        String ip = this.getTrapRecipient().getIpAddress();
        SnmpService snmpService = SnmpServiceManager.make(ip, this.getSnmpParameters());
        return snmpService;
    }

    /*
     * Finds the station's Environet SNMP agent whose alarm table is used
     */
    private void setSnmpAgent() {
        // When the station has several agents, only the first in the returned list is used.
        List<BEnvironetSnmpAgent> agentList = BEnvironetSnmpAgent.getStationAgents(null);
        if (agentList != null && agentList.size() != 0) {
            stationAgent = agentList.get(0);
            stationAgent.lease(0);
            EnvironetLogging.coreMessage(
                    this,
                    "Using Alarm table of Environet Snmp Agent: " + stationAgent.getSlotPath()
            );
        } else {
            // Logged as an error but not fatal, because addToSnmpAlarmTable calls this method
            // again before each table add while stationAgent is null.
            EnvironetLogging.coreError(
                    this,
                    "No Environet Snmp Agent found on station, Snmp Alarm Table not available"
            );
        }

    }


    /**
     * Appends fourteen bindings, ids 1 to 14 under getTrapOid, in this order: timestamp, UUID,
     * source state, ack state, ack required, source, alarm class, priority, normal time, ack time,
     * user, alarm data, transition and last update. Text values become octet strings; states,
     * priority and transition become integers.
     */
    private void addBindings(BAlarmRecord alarmRecord, SnmpVarBindList bindings) {
        // the entry is only used to format the record's values
        AlarmEntry entry = new AlarmEntry(alarmRecord, 0);
        String oid = this.getTrapOid(1);
        String date = entry.getTimestampString();
        bindings.add(oid, SnmpObject.makeOctetString(date));

        oid = this.getTrapOid(2);
        bindings.add(oid, SnmpObject.makeOctetString(entry.getUuid()));

        oid = this.getTrapOid(3);
        int state = entry.getSourceState();
        bindings.add(oid, SnmpObject.makeInteger(state));

        oid = this.getTrapOid(4);
        state = entry.getAckState();
        bindings.add(oid, SnmpObject.makeInteger(state));

        oid = this.getTrapOid(5);
        state = entry.getAckRequired();
        bindings.add(oid, SnmpObject.makeInteger(state));

        oid = this.getTrapOid(6);
        String source = entry.getSource();
        bindings.add(oid, SnmpObject.makeOctetString(source));

        oid = this.getTrapOid(7);
        String alarmClass = entry.getAlarmClass();
        bindings.add(oid, SnmpObject.makeOctetString(alarmClass));

        oid = this.getTrapOid(8);
        int priority = entry.getPriority();
        bindings.add(oid, SnmpObject.makeInteger(priority));

        oid = this.getTrapOid(9);
        String time = entry.getNormalTime();
        bindings.add(oid, SnmpObject.makeOctetString(time));

        oid = this.getTrapOid(10);
        time = entry.getAckTime();
        bindings.add(oid, SnmpObject.makeOctetString(time));

        oid = this.getTrapOid(11);
        String user = entry.getUser();
        bindings.add(oid, SnmpObject.makeOctetString(user));

        oid = this.getTrapOid(12);
        String alarmData = entry.getAlarmData();
        bindings.add(oid, SnmpObject.makeOctetString(alarmData));

        oid = this.getTrapOid(13);
        int transition = entry.getAlarmTransition();
        bindings.add(oid, SnmpObject.makeInteger(transition));

        oid = this.getTrapOid(14);
        String lastUpdate = entry.getLastUpdate();
        bindings.add(oid, SnmpObject.makeOctetString(lastUpdate));
    }

    /**
     * Joins the enterprise OID, the trap subtree and the index with single dots. For a base of
     * "1.2.3." and i = 5, the trailing dots are removed to give "1.2.3", the subtree becomes
     * ".1.3.1.", and the result is "1.2.3.1.3.1.5".
     */
    private String getTrapOid(int i) {
        String oidBase = this.getEnterpriseOid();
        if (oidBase.endsWith(".")) {
            oidBase = oidBase.replaceFirst("\\.+$", "");
        }

        String oidSubTree = TRAP_OID_SUB_TREE;
        if (oidSubTree.endsWith(".")) {
            oidSubTree = oidSubTree.replaceFirst("\\.+$", "");
        }
        if (oidSubTree.startsWith(".")) {
            oidSubTree = oidSubTree.replaceFirst("^\\.+", "");
        }
        oidSubTree = "." + oidSubTree + ".";

        String oid = oidBase + oidSubTree + i;

        return oid;
    }


    /**
     * Generic trap 6 is the SNMPv1 enterprise-specific trap, which gets the agent's enterprise OID
     * plus ".1"; any other generic id gets SNMP_OID.
     */
    private String getEnterpriseOidToSend(int genericTrap) {
        String oid = SNMP_OID;
        if (genericTrap == 6) {
            oid = this.getEnterpriseOid() + ".1";
        }
        return oid;
    }

    private long getTrapTimeStamp() {
        // Clock.ticks counts milliseconds and SNMP timestamps are in hundredths of a second, so
        // 12,345 ms since startTime gives 1234.
        long timeStamp = (Clock.ticks() - startTime) / 10;
        return timeStamp;
    }

    private SnmpV1TrapParameters getDefaultTrapParams() {
        SnmpV1TrapParameters params = new SnmpV1TrapParameters();
        // Used only for v1 traps. The trap is enterprise-specific with specific id 1, and its
        // agent address is the local host.
        params.setAgentAddress(Sys.getLocalHost().getHostAddress());
        params.setGenericTrapId(6); // enterprise specific
        params.setEnterpriseOID(this.getEnterpriseOidToSend(params.getGenericTrapId()));
        params.setSpecificTrapId(1);
        params.setTimestamp(this.getTrapTimeStamp());
        return params;
    }

    /**
     * Sends the alarm as a v1 trap, trap or inform, depending on the notification type.
     */
    private synchronized void sendTrap(BAlarmRecord alarmRecord) throws IOException, SnmpRequestException {
        // Opens the connection on first use. If getSnmpService throws, commIntf stays null and the
        // exception propagates to sendTrapForAlarm.
        synchronized (commSync) {
            if (commIntf == null) {
                commIntf = this.getSnmpService();
            }
            SnmpVarBindList bindings = SnmpVarBindList.makeEmptyVarBindList();
            addBindings(alarmRecord, bindings);

            BSnmpNotificationType notificationType = this.getNotificationType();
            // A v1 trap carries its own header of agent address, enterprise, trap ids and
            // timestamp. Trap and inform send the same bindings with only the uptime. An
            // unrecognised type is logged and nothing is sent.
            if (notificationType.equals(BSnmpNotificationType.v1Trap)) {
                SnmpV1TrapParameters params = this.getDefaultTrapParams();
                commIntf.sendV1Trap(params, bindings);
            } else if (notificationType.equals(BSnmpNotificationType.trap)) {
                commIntf.sendTrap(bindings, this.getTrapTimeStamp());
            } else if (notificationType.equals(BSnmpNotificationType.inform)) {
                commIntf.sendInform(bindings, this.getTrapTimeStamp());
            } else {
                // unknown notification type
                String mess = String.format(
                        "Unknown SNMP notifcation type '%s', trap not sent for: %s",
                        notificationType.toString(null),
                        alarmRecord.toString(null)
                );
                EnvironetLogging.coreError(this, mess);
            }
        }
    }

    /*
     * Adds alarm to snmp agents Alarm table
     */
    private synchronized void addToSnmpAlarmTable(BAlarmRecord alarmRecord) {
        SnmpVarBindList bindings = SnmpVarBindList.makeEmptyVarBindList();
        addBindings(alarmRecord, bindings);

        // Repeats the lookup here so an agent that appeared after started() is still found.
        if (stationAgent == null) {
            //try to see if just wasn't loaded earlier
            this.setSnmpAgent();
        }
        if (stationAgent == null) {
            EnvironetLogging.coreError(
                    this,
                    String.format(
                            "Error adding alarm to Snmp Table: Environet Snmp Agent not found on station. Alarm details : %s",
                            alarmRecord.toSummaryString()
                    )
            );
        } else if (!stationAgent.getEnabled()) {
            // A disabled agent only produces a warning, and the alarm is dropped rather than kept
            // for later.
            EnvironetLogging.coreWarning(
                    this,
                    String.format(
                            "Alarm '%s' not added to Snmp Table: Environet Snmp Agent %s is disabled.",
                            alarmRecord.toSummaryString(),
                            stationAgent.getSlotPath() + ""
                    )
            );
        } else {
            // The agent is leased again before each add, as in setSnmpAgent.
            stationAgent.lease(0);
            stationAgent.addToSnmpAlarmTable(bindings);
        }
    }

    /**
     * Catches every exception, not only SNMP ones, so a failed send is just logged and handleAlarm
     * still goes on to the table step.
     */
    private void sendTrapForAlarm(BAlarmRecord alarmRecord) {
        String mess = "";
        String source = alarmRecord.getSource().encodeToString();
        try {
            EnvironetLogging.coreMessage(this, "sending Trap for alarm on comp: " + source);
            EnvironetLogging.coreMessage(this, "   Alarm details: " + alarmRecord.toString(null));
            this.sendTrap(alarmRecord);
        } catch (Exception e) {
            //regardless of traps, stil do the agent
            EnvironetLogging.coreError(this, "Error sending Trap for alarm on comp: " + source);
            mess = String.format("Exception %s encountered: %s", e.getClass().getName(), e.getMessage() + "");
            EnvironetLogging.coreError(this, "   " + mess);
            EnvironetLogging.coreError(this, "   Alarm details: " + alarmRecord.toString(null));
        }
    }


    /**
     * Ignores acknowledged alarms.
     * Otherwise sends a trap and/or adds the alarm to the snmp agent's
     * alarm table, as configured.
     */
    @Override
    public void handleAlarm(BAlarmRecord alarmRecord) {
        // Acknowledged records are dropped before either step, so an acknowledgement never
        // produces a notification or a table entry.
        if (alarmRecord.isAcknowledged()) {
            return;
        }

        // The trap is tried before the table add. Its failures are contained in sendTrapForAlarm,
        // so the table step runs either way.
        if (this.getSendTrap()) {
            this.sendTrapForAlarm(alarmRecord);
        }
        if (this.getAddToSnmpAlarmTable()) {
            this.addToSnmpAlarmTable(alarmRecord);
        }

    }
    //endregion
}
