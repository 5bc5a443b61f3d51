/*
 * Serves an SNMP v1/v2c read-only agent from a station component. The lifecycle and property
 * changes open or close one SNMP4J session through EnvironetSnmpUtil.listen, with this component
 * as its responder. Alarms are written in by addToSnmpAlarmTable: two maps held under the
 * alarmCells lock record the cells and the rows they belong to, and the oldest rows are trimmed.
 * Each request is answered from a fresh ordered snapshot that merges the system group with the
 * alarm cells. GET, GETNEXT and GETBULK read the snapshot; SET is always refused.
 */
package com.fendenex.environet.snmp.agent;

import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The station's own SNMP agent (versions 1 and 2c, UDP, read-only). It answers GET, GETNEXT and
 * GETBULK for the system group (sysDescr, sysObjectID = the enterprise OID, sysUpTime, sysName)
 * and for the alarm table: BEnvironetSnmpRecipient adds a row per alarm, whose columns are the
 * alarm's variable bindings under enterpriseOid.1.3.1.column, with the row number appended. Only
 * the newest maxAlarmRows rows are kept. Alarms are added only while the agent is enabled.
 */
public class BEnvironetSnmpAgent
   extends BComponent
   implements CommandResponder
{
   /*-
   class BEnvironetSnmpAgent
   {
      properties
      {
         enabled : boolean
            default {[true]}
         port : int
            default {[1161]}
         community : String
            default {["public"]}
         enterpriseOid : String
            default {["1.3.6.1.4.1.99999"]}
         maxAlarmRows : int
            default {[100]}
         alarmRowCount : int
            flags {readonly}
            default {[0]}
         listening : boolean
            flags {readonly}
            default {[false]}
         listenerError : String
            flags {readonly}
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "enabled"

   public static final Property enabled = newProperty(0, true, null);

   public boolean getEnabled() { return getBoolean(enabled); }

   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   //endregion Property "enabled"

   //region Property "port"

   /**
    * UDP port of the agent. 1161 by default: unprivileged, and free of the devices' agents on 161.
    */
   public static final Property port = newProperty(0, 1161, null);

   public int getPort() { return getInt(port); }

   public void setPort(int v) { setInt(port, v, null); }

   //endregion Property "port"

   //region Property "community"

   /**
    * Community requests must carry.
    */
   public static final Property community = newProperty(0, "public", null);

   public String getCommunity() { return getString(community); }

   public void setCommunity(String v) { setString(community, v, null); }

   //endregion Property "community"

   //region Property "enterpriseOid"

   /**
    * Root of the agent's objects and of the alarm trap OIDs; a placeholder until the site's
    * enterprise OID is set.
    */
   public static final Property enterpriseOid = newProperty(0, "1.3.6.1.4.1.99999", null);

   public String getEnterpriseOid() { return getString(enterpriseOid); }

   public void setEnterpriseOid(String v) { setString(enterpriseOid, v, null); }

   //endregion Property "enterpriseOid"

   //region Property "maxAlarmRows"

   public static final Property maxAlarmRows = newProperty(0, 100, null);

   public int getMaxAlarmRows() { return getInt(maxAlarmRows); }

   public void setMaxAlarmRows(int v) { setInt(maxAlarmRows, v, null); }

   //endregion Property "maxAlarmRows"

   //region Property "alarmRowCount"

   public static final Property alarmRowCount = newProperty(Flags.READONLY, 0, null);

   public int getAlarmRowCount() { return getInt(alarmRowCount); }

   public void setAlarmRowCount(int v) { setInt(alarmRowCount, v, null); }

   //endregion Property "alarmRowCount"

   //region Property "listening"

   public static final Property listening = newProperty(Flags.READONLY, false, null);

   public boolean getListening() { return getBoolean(listening); }

   public void setListening(boolean v) { setBoolean(listening, v, null); }

   //endregion Property "listening"

   //region Property "listenerError"

   public static final Property listenerError = newProperty(Flags.READONLY, "", null);

   public String getListenerError() { return getString(listenerError); }

   public void setListenerError(String v) { setString(listenerError, v, null); }

   //endregion Property "listenerError"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpAgent.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Bindings of one GETBULK answer at most.
    */
   private static final int MAX_BULK_BINDINGS = 200;

   /**
    * The alarm rows by row number, oldest first, with the OIDs of their cells.
    */
   private final LinkedHashMap<Integer, List<OID>> rows = new LinkedHashMap<>();

   /**
    * The cells of the alarm table.
    */
   private final TreeMap<OID, Variable> alarmCells = new TreeMap<>();

   /**
    * The last row number handed out, guarded by the alarmCells lock; it runs from 1 and wraps back
    * to 1, so 0 never names a row.
    */
   private int lastRow = 0;
   /**
    * The base for sysUpTime; it is reset in started() so uptime counts from the component's start.
    */
   private long startTicks = Clock.ticks();
   /**
    * The open session, or null; it is only changed inside the synchronized start and stop methods,
    * so it is never opened twice.
    */
   private Snmp snmp = null;

   ///////////////////////////////////////////////////////////////////////////
   // Lifecycle
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void started()
      throws Exception
   {
      super.started();
      startTicks = Clock.ticks();
      startListening();
   }

   /**
    * The session is closed before the base stop runs, which frees the UDP port while the component
    * shuts down.
    */
   @Override
   public void stopped()
      throws Exception
   {
      stopListening();
      super.stopped();
   }

   @Override
   public void changed(Property property, Context cx)
   {
      super.changed(property, cx);
      // Changes made while the component is not running, such as during loading, are ignored;
      // started() opens the listener with the values in place at that time.
      if (!isRunning())
      {
         return;
      }
      // A restart is needed because the port is bound when listening starts; when enabled is now
      // false, startListening returns without opening, so the agent stays closed.
      if (property == enabled || property == port)
      {
         stopListening();
         startListening();
      }
      else if (property == enterpriseOid)
      {
         // Existing rows are dropped rather than re-keyed, so the table starts empty under the new
         // root.
         clearAlarmTable();
      }
      else if (property == maxAlarmRows)
      {
         // trimRows changes both maps, so it must hold the same lock that addToSnmpAlarmTable and
         // snapshot use.
         synchronized (alarmCells)
         {
            trimRows();
         }
      }
   }

   public synchronized void startListening()
   {
      // A non-null session means the agent is already listening, so repeated calls do not try to
      // bind the port a second time.
      if (snmp != null || !getEnabled())
      {
         return;
      }
      try
      {
         snmp = EnvironetSnmpUtil.listen(getPort(), this);
         setListening(true);
         setListenerError("");
         EnvironetLogging.coreMessage(this, "SNMP agent listening on udp/" + getPort());
      }
      catch (IOException | RuntimeException e)
      {
         // On failure the session stays null and the reason is shown in listenerError; changing
         // port or enabled tries again.
         setListening(false);
         setListenerError("udp/" + getPort() + ": " + e.getMessage());
         EnvironetLogging.coreError(this, "Cannot start the SNMP agent on udp/" + getPort(), e);
      }
   }

   public synchronized void stopListening()
   {
      if (snmp != null)
      {
         try
         {
            snmp.close();
         }
         catch (IOException e)
         {
            EnvironetLogging.coreError(this, "Error closing the SNMP agent", e);
         }
         // Cleared even when close failed, so the next start opens a fresh session.
         snmp = null;
      }
      // Runs even when nothing was open, so listening is false after every stop.
      setListening(false);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Station agents
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The Environet SNMP agents of the local station, found under its Drivers folder (device
    * subtrees are not searched). Empty when no station runs.
    */
   public static List<BEnvironetSnmpAgent> getStationAgents(Context cx)
   {
      List<BEnvironetSnmpAgent> agents = new ArrayList<>();
      BStation station = Sys.getStation();
      // Without a running station or a Drivers folder, the empty list is returned.
      if (station != null && station.getDrivers() != null)
      {
         collectAgents(station.getDrivers(), agents);
      }
      return agents;
   }

   private static void collectAgents(BComponent component, List<BEnvironetSnmpAgent> agents)
   {
      for (BComponent child : component.getChildren(BComponent.class))
      {
         // Found agents are not searched further, and BDevice subtrees are skipped; folders and
         // networks are searched recursively.
         if (child instanceof BEnvironetSnmpAgent)
         {
            agents.add((BEnvironetSnmpAgent) child);
         }
         else if (!(child instanceof BDevice))
         {
            collectAgents(child, agents);
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Alarm table
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Adds a row: each binding becomes the cell at its OID plus the new row number. Nothing is
    * added while the agent is disabled. The oldest rows go when there are more than maxAlarmRows.
    * Returns the row number, or 0 when nothing was added.
    */
   public int addToSnmpAlarmTable(SnmpVarBindList bindings)
   {
      // Returning 0 is unambiguous because row numbering never uses 0.
      if (!getEnabled() || bindings == null || bindings.size() == 0)
      {
         return 0;
      }
      int row;
      int count;
      synchronized (alarmCells)
      {
         // After Integer.MAX_VALUE the next row is 1 instead of a negative number.
         lastRow = (lastRow == Integer.MAX_VALUE) ? 1 : lastRow + 1;
         row = lastRow;
         List<OID> cells = new ArrayList<>();
         for (int i = 0; i < bindings.size(); i++)
         {
            VariableBinding vb = bindings.getBindingAt(i);
            // The binding's OID is copied before append so the caller's binding is not changed;
            // e.g. a column OID E.1.3.1.2 in row 7 becomes the cell E.1.3.1.2.7.
            OID cell = new OID(vb.getOid()).append(row);
            alarmCells.put(cell, vb.getVariable());
            cells.add(cell);
         }
         // LinkedHashMap keeps insertion order, which trimRows relies on to find the oldest row
         // first.
         rows.put(row, cells);
         trimRows();
         // The count is read under the lock, and the property is set only after the lock is
         // released.
         count = rows.size();
      }
      setAlarmRowCount(count);
      return row;
   }

   /**
    * Drops the oldest rows beyond maxAlarmRows; called with the table locked.
    */
   private void trimRows()
   {
      // A negative maxAlarmRows counts as 0, so every row is removed; e.g. with max 100, adding
      // row 101 removes row 1 and its cells.
      int max = Math.max(0, getMaxAlarmRows());
      while (rows.size() > max)
      {
         // The first entry in iteration order is the oldest row that is still kept.
         Map.Entry<Integer, List<OID>> oldest = rows.entrySet().iterator().next();
         for (OID cell : oldest.getValue())
         {
            alarmCells.remove(cell);
         }
         rows.remove(oldest.getKey());
      }
   }

   public void clearAlarmTable()
   {
      synchronized (alarmCells)
      {
         rows.clear();
         alarmCells.clear();
      }
      setAlarmRowCount(0);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Requests
   ///////////////////////////////////////////////////////////////////////////

   /**
    * All objects the agent serves, in OID order: the system group and the alarm table.
    */
   private TreeMap<OID, Variable> snapshot()
   {
      // Built fresh for every request, so one answer reads one consistent copy. OID order in the
      // TreeMap gives the lexicographic order that GETNEXT and GETBULK walk.
      TreeMap<OID, Variable> mib = new TreeMap<>();
      mib.put(new OID(SnmpConstants.sysDescr), new OctetString("Environet station SNMP agent"));
      OID enterprise = parseOid(getEnterpriseOid());
      // An enterprise OID that cannot be parsed is reported as sysObjectID 0.0.
      mib.put(new OID(SnmpConstants.sysObjectID), enterprise == null ? new OID("0.0") : enterprise);
      // Clock.ticks is in milliseconds; dividing by 10 gives the hundredths of a second that
      // TimeTicks uses, and the mask wraps the value at 32 bits. For example, one hour is
      // 3,600,000 ms, which gives 360000 ticks.
      mib.put(new OID(SnmpConstants.sysUpTime), new TimeTicks(((Clock.ticks() - startTicks) / 10) & 0xFFFFFFFFL));
      BStation station = Sys.getStation();
      mib.put(new OID(SnmpConstants.sysName), new OctetString(station == null ? "" : station.getStationName()));
      synchronized (alarmCells)
      {
         mib.putAll(alarmCells);
      }
      return mib;
   }

   private static OID parseOid(String text)
   {
      try
      {
         // Null, blank, leading-dot and unparseable text is handled here; an OID with no
         // sub-identifiers also gives null.
         String s = text == null ? "" : text.trim();
         while (s.startsWith("."))
         {
            s = s.substring(1);
         }
         OID oid = new OID(s);
         return oid.size() == 0 ? null : oid;
      }
      catch (RuntimeException e)
      {
         return null;
      }
   }

   /**
    * A runtime error is logged rather than thrown, so the SNMP4J dispatcher keeps running for
    * later messages.
    */
   @Override
   public void processPdu(CommandResponderEvent event)
   {
      try
      {
         answer(event);
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Error answering SNMP request from " + event.getPeerAddress(), e);
      }
   }

   private void answer(CommandResponderEvent event)
   {
      PDU request = event.getPDU();
      if (request == null)
      {
         return;
      }
      int type = request.getType();
      EnvironetLogging.coreTrace(this, "SNMP request " + PDU.getTypeString(type) + " from " + event.getPeerAddress());
      // Other PDU types return before setProcessed, so they stay available to other responders on
      // the same session.
      if (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK && type != PDU.SET)
      {
         return; // notifications are for the trap receiver
      }
      // The request is marked processed before the community check, so requests with a wrong
      // community are consumed as well.
      event.setProcessed(true);
      // For v1 and v2c, SNMP4J passes the community as the security name.
      byte[] name = event.getSecurityName();
      String received = name == null ? "" : new String(name, StandardCharsets.UTF_8);
      if (!getCommunity().equals(received))
      {
         // wrong community: no answer, as agents do
         EnvironetLogging.coreTrace(this, "SNMP request with wrong community from " + event.getPeerAddress() + " dropped");
         return;
      }

      boolean v1 = event.getMessageProcessingModel() == MessageProcessingModel.MPv1;
      // The clone keeps the request's PDU type and fields; clear() then empties the bindings, so
      // only the answers added below are sent.
      PDU response = (PDU) request.clone();
      response.setType(PDU.RESPONSE);
      response.setErrorStatus(PDU.noError);
      response.setErrorIndex(0);
      response.clear();
      response.setRequestID(request.getRequestID()); // clear() resets it

      TreeMap<OID, Variable> mib = snapshot();
      List<? extends VariableBinding> asked = request.getVariableBindings();
      if (type == PDU.SET)
      {
         response.addAll(asked.toArray(new VariableBinding[0]));
         // The agent is read-only: every SET echoes its bindings and fails on the first one. v1
         // has no notWritable status, so it gets noSuchName.
         response.setErrorStatus(v1 ? PDU.noSuchName : PDU.notWritable);
         response.setErrorIndex(1);
      }
      else if (type == PDU.GETBULK && !v1)
      {
         answerBulk(request, mib, response);
      }
      else
      {
         for (int i = 0; i < asked.size(); i++)
         {
            OID oid = asked.get(i).getOid();
            VariableBinding answer = (type == PDU.GET) ? get(mib, oid) : getNext(mib, oid);
            // v1 cannot carry exception values, so the first missing object turns the whole answer
            // into noSuchName with the original bindings. For example, with three bindings where
            // the second is missing, the error index is 2.
            if (v1 && Null.isExceptionSyntax(answer.getVariable().getSyntax()))
            {
               response.clear();
               // clear() resets the request ID again, so it is restored before the error answer
               // goes out.
               response.setRequestID(request.getRequestID());
               response.addAll(asked.toArray(new VariableBinding[0]));
               response.setErrorStatus(PDU.noSuchName);
               response.setErrorIndex(i + 1);
               break;
            }
            response.add(answer);
         }
      }

      try
      {
         // The reply goes back with the request's model, security data and state reference, so it
         // reaches the sender as the answer to its request.
         event.getMessageDispatcher().returnResponsePdu(
            event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(),
            event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
            event.getStateReference(), new StatusInformation());
      }
      catch (MessageException e)
      {
         EnvironetLogging.coreError(this, "Cannot answer SNMP request from " + event.getPeerAddress(), e);
      }
   }

   private static VariableBinding get(TreeMap<OID, Variable> mib, OID oid)
   {
      Variable value = mib.get(oid);
      // Only an exact OID match answers; anything else gets noSuchObject, and noSuchInstance is
      // never used.
      return new VariableBinding(oid, value == null ? Null.noSuchObject : value);
   }

   private static VariableBinding getNext(TreeMap<OID, Variable> mib, OID oid)
   {
      // higherEntry is strictly greater, so GETNEXT on an existing OID moves past it. At the end,
      // the asked OID is echoed with endOfMibView.
      Map.Entry<OID, Variable> next = mib.higherEntry(oid);
      return next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next.getKey(), next.getValue());
   }

   private static void answerBulk(PDU request, TreeMap<OID, Variable> mib, PDU response)
   {
      List<? extends VariableBinding> asked = request.getVariableBindings();
      // nonRepeaters is clamped to the range 0 to the number of bindings, and a negative
      // maxRepetitions counts as 0, which returns only the non-repeaters.
      int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), asked.size()));
      int repetitions = Math.max(0, request.getMaxRepetitions());
      for (int i = 0; i < nonRepeaters; i++)
      {
         response.add(getNext(mib, asked.get(i).getOid()));
      }
      List<OID> cursors = new ArrayList<>();
      for (int i = nonRepeaters; i < asked.size(); i++)
      {
         cursors.add(asked.get(i).getOid());
      }
      // The loop stops at maxRepetitions, at MAX_BULK_BINDINGS bindings, or when all columns have
      // ended. For example, 2 non-repeaters plus 3 repeaters with maxRepetitions 100 stop at
      // exactly 200 bindings, which is 66 full repetitions.
      for (int r = 0; r < repetitions && !cursors.isEmpty() && response.size() < MAX_BULK_BINDINGS; r++)
      {
         boolean allAtEnd = true;
         for (int c = 0; c < cursors.size() && response.size() < MAX_BULK_BINDINGS; c++)
         {
            VariableBinding next = getNext(mib, cursors.get(c));
            response.add(next);
            // At the end, getNext returns the same OID with endOfMibView, so an ended column keeps
            // repeating endOfMibView while the others continue.
            cursors.set(c, next.getOid());
            if (next.getVariable() != Null.endOfMibView)
            {
               allAtEnd = false;
            }
         }
         // The walk stops after the first repetition in which every column reached endOfMibView.
         if (allAtEnd)
         {
            break;
         }
      }
   }
}
