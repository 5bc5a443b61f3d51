/*
 * Receives SNMP notifications for the parent SNMP network and routes each one to the devices whose
 * configured IP address matches its source. started, stopped and changed open and close a single
 * snmp4j session held in the snmp field, and the session calls back into processPdu. processPdu
 * filters by PDU type and community, acknowledges informs, works out the source address, trap OID
 * and binding text, then hands them to handleTrap. handleTrap updates the read-only counters under
 * the component's lock and passes the trap to each matching device's snmpTraps component.
 * findDevices walks the network tree, descending through folders and stopping at devices.
 */
package com.fendenex.environet.snmp.traps;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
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
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Listens for SNMP traps and informs (versions 1 and 2c, over UDP) on the port of its "port" slot
 * while the network runs and it is enabled. Each notification goes to the SNMP devices of the
 * network whose address it came from: their "snmpTraps" component raises the alarm (when traps are
 * enabled on that device). Informs are acknowledged. With a community set, notifications carrying
 * another community are dropped.
 */
public class BEnvironetTrapReceiver
   extends BComponent
   implements CommandResponder
{
   /*-
   class BEnvironetTrapReceiver
   {
      properties
      {
         enabled : boolean
            default {[true]}
         port : int
            default {[162]}
         community : String
            default {[""]}
         listening : boolean
            flags {readonly}
            default {[false]}
         listenerError : String
            flags {readonly}
            default {[""]}
         trapCount : int
            flags {readonly}
            default {[0]}
         unknownSourceCount : int
            flags {readonly}
            default {[0]}
         lastTrapTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         lastTrapSource : String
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
    * UDP port the traps arrive on; 162 is the standard trap port.
    */
   public static final Property port = newProperty(0, 162, null);

   public int getPort() { return getInt(port); }

   public void setPort(int v) { setInt(port, v, null); }

   //endregion Property "port"

   //region Property "community"

   /**
    * Community the notifications must carry; empty accepts any.
    */
   public static final Property community = newProperty(0, "", null);

   public String getCommunity() { return getString(community); }

   public void setCommunity(String v) { setString(community, v, null); }

   //endregion Property "community"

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

   //region Property "trapCount"

   public static final Property trapCount = newProperty(Flags.READONLY, 0, null);

   public int getTrapCount() { return getInt(trapCount); }

   public void setTrapCount(int v) { setInt(trapCount, v, null); }

   //endregion Property "trapCount"

   //region Property "unknownSourceCount"

   /**
    * Notifications from addresses that are no device of the network.
    */
   public static final Property unknownSourceCount = newProperty(Flags.READONLY, 0, null);

   public int getUnknownSourceCount() { return getInt(unknownSourceCount); }

   public void setUnknownSourceCount(int v) { setInt(unknownSourceCount, v, null); }

   //endregion Property "unknownSourceCount"

   //region Property "lastTrapTime"

   public static final Property lastTrapTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   public BAbsTime getLastTrapTime() { return (BAbsTime) get(lastTrapTime); }

   public void setLastTrapTime(BAbsTime v) { set(lastTrapTime, v, null); }

   //endregion Property "lastTrapTime"

   //region Property "lastTrapSource"

   public static final Property lastTrapSource = newProperty(Flags.READONLY, "", null);

   public String getLastTrapSource() { return getString(lastTrapSource); }

   public void setLastTrapSource(String v) { setString(lastTrapSource, v, null); }

   //endregion Property "lastTrapSource"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetTrapReceiver.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * snmpTraps.0.N, the OIDs of the generic SNMPv1 traps 0..5 as SNMPv2 notifications are
    * snmpTraps.(N+1).
    */
   private static final String SNMP_TRAPS_OID = "1.3.6.1.6.3.1.1.5";

   /**
    * Non-null exactly while a listener is open. It is read and written only inside the
    * synchronized startListening and stopListening, so two callers cannot open two sessions or
    * close one twice.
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
      // The listener opens only after the component is running, so the slot values it reads are
      // the station's.
      startListening();
   }

   @Override
   public void stopped()
      throws Exception
   {
      // Closes the session before the framework stop, so no PDU callback reaches a component that
      // has stopped.
      stopListening();
      super.stopped();
   }

   @Override
   public void changed(Property property, Context cx)
   {
      super.changed(property, cx);
      // Only enabled and port need a restart, because community is read again for every PDU.
      // Stopping first frees the old port before the new one is bound, and when enabled is now
      // false, startListening returns at once and the receiver stays closed.
      if (isRunning() && (property == enabled || property == port))
      {
         stopListening();
         startListening();
      }
   }

   /**
    * Opens the UDP listener when enabled; a port that cannot be bound is reported in
    * listenerError.
    */
   public synchronized void startListening()
   {
      // An open session is kept as it is, so calling this twice never binds the port twice.
      if (snmp != null || !getEnabled())
      {
         return;
      }
      try
      {
         // This component is passed as the CommandResponder, which is how processPdu receives
         // notifications. If this throws, snmp stays null, so a later restart tries the bind
         // again.
         snmp = EnvironetSnmpUtil.listen(getPort(), this);
         setListening(true);
         setListenerError("");
         EnvironetLogging.coreMessage(this, "Listening for SNMP traps on udp/" + getPort());
      }
      catch (IOException | RuntimeException e)
      {
         setListening(false);
         // For example, a failure on port 162 reads "udp/162: " followed by the exception message.
         setListenerError("udp/" + getPort() + ": " + e.getMessage());
         EnvironetLogging.coreError(this, "Cannot listen for SNMP traps on udp/" + getPort(), e);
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
            EnvironetLogging.coreError(this, "Error closing the SNMP trap listener", e);
         }
         // Cleared even when close failed, so the next startListening opens a fresh session rather
         // than returning early.
         snmp = null;
      }
      // Set even when nothing was open, so the slot also clears after a failed start.
      setListening(false);
   }

   ///////////////////////////////////////////////////////////////////////////
   // Notifications
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void processPdu(CommandResponderEvent event)
   {
      PDU pdu = event.getPDU();
      if (pdu == null)
      {
         return;
      }
      int type = pdu.getType();
      // Other PDU types are returned without being marked processed, so any other responder on the
      // session can still handle them.
      if (type != PDU.V1TRAP && type != PDU.TRAP && type != PDU.INFORM)
      {
         return; // requests for an agent are not ours
      }
      // Marked as processed before the community check, so a notification dropped below is not
      // passed to another responder either.
      event.setProcessed(true);

      String required = getCommunity();
      if (required != null && !required.isEmpty())
      {
         // For v1 and v2c with community security, snmp4j carries the community as the security
         // name. It is decoded as UTF-8 and compared exactly, so case matters.
         byte[] name = event.getSecurityName();
         String received = name == null ? "" : new String(name, StandardCharsets.UTF_8);
         if (!required.equals(received))
         {
            EnvironetLogging.coreWarning(this, "SNMP notification with wrong community from " + event.getPeerAddress() + " dropped");
            return;
         }
      }

      // Informs are acknowledged before any device handling, so a slow or failing handler cannot
      // delay or cancel the response. Informs with a wrong community are never acknowledged.
      if (type == PDU.INFORM)
      {
         acknowledge(event);
      }

      String source = getSourceAddress(event, pdu);
      String trapOid = getTrapOid(pdu);
      String details = getDetails(pdu);
      try
      {
         // Exceptions from device handlers are logged here rather than passed back into the snmp4j
         // dispatch thread.
         handleTrap(trapOid, source, details);
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Error handling trap " + trapOid + " from " + source, e);
      }
   }

   /**
    * Gives a received trap to the devices of the network with that address. Returns how many
    * devices took it.
    */
   public int handleTrap(String trapOid, String sourceAddress, String details)
   {
      // Incrementing is read-modify-write, so the lock keeps two concurrent notifications from
      // losing a count. trapCount includes notifications from unknown sources.
      synchronized (this)
      {
         setTrapCount(getTrapCount() + 1);
         setLastTrapTime(Clock.time());
         setLastTrapSource(sourceAddress);
      }
      // The tree walk runs outside the lock, so only the counter updates are serialized.
      List<BEnvironetSnmpDevice> devices = findDevices(sourceAddress);
      if (devices.isEmpty())
      {
         synchronized (this)
         {
            setUnknownSourceCount(getUnknownSourceCount() + 1);
         }
         EnvironetLogging.coreTrace(this, "Trap " + trapOid + " from " + sourceAddress + ": no device with that address");
         return 0;
      }
      // Several devices may share an address, and each one receives the trap. A device without
      // snmpTraps, or whose handler returns false, is not counted.
      int taken = 0;
      for (BEnvironetSnmpDevice device : devices)
      {
         BEnvironetSnmpTraps traps = device.getSnmpTraps();
         if (traps != null && traps.handleTrap(trapOid, sourceAddress, details))
         {
            taken++;
         }
      }
      return taken;
   }

   private void acknowledge(CommandResponderEvent event)
   {
      // The request is cloned so the response keeps its request id and variable bindings. Only the
      // type and the error fields are changed.
      PDU response = (PDU) event.getPDU().clone();
      response.setType(PDU.RESPONSE);
      response.setErrorStatus(PDU.noError);
      response.setErrorIndex(0);
      try
      {
         // The response goes through the same dispatcher with the request's model, security and
         // state reference, so the sender matches it to its inform.
         event.getMessageDispatcher().returnResponsePdu(
            event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(),
            event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
            event.getStateReference(), new StatusInformation());
      }
      catch (MessageException e)
      {
         EnvironetLogging.coreError(this, "Cannot acknowledge SNMP inform from " + event.getPeerAddress(), e);
      }
   }

   /**
    * The agent address of a v1 trap unless it is 0.0.0.0, else the address the packet came from.
    */
   private static String getSourceAddress(CommandResponderEvent event, PDU pdu)
   {
      if (pdu instanceof PDUv1)
      {
         IpAddress agent = ((PDUv1) pdu).getAgentAddress();
         if (agent != null && agent.getInetAddress() != null && !agent.getInetAddress().isAnyLocalAddress())
         {
            return agent.getInetAddress().getHostAddress();
         }
      }
      Address peer = event.getPeerAddress();
      if (peer instanceof IpAddress && ((IpAddress) peer).getInetAddress() != null)
      {
         return ((IpAddress) peer).getInetAddress().getHostAddress();
      }
      // Used for an address that is not IP. The text is cut at the first slash, so "host/port"
      // gives "host". A slash at position 0 leaves the whole text.
      String text = String.valueOf(peer);
      int slash = text.indexOf('/');
      return slash > 0 ? text.substring(0, slash) : text;
   }

   /**
    * snmpTrapOID.0 of an SNMPv2 notification; for a v1 trap the OID it maps to (RFC 3584): a
    * generic trap N below 6 is snmpTraps.(N+1), an enterprise-specific one is
    * enterprise.0.specific.
    */
   static String getTrapOid(PDU pdu)
   {
      // The type check is needed as well as the class check, because a PDUv1 can also carry
      // non-trap types, which fall through to the binding scan.
      if (pdu instanceof PDUv1 && pdu.getType() == PDU.V1TRAP)
      {
         PDUv1 v1 = (PDUv1) pdu;
         if (v1.getGenericTrap() == PDUv1.ENTERPRISE_SPECIFIC)
         {
            OID enterprise = v1.getEnterprise();
            // A null enterprise still produces ".0." plus the specific number, for example ".0.7".
            return (enterprise == null ? "" : enterprise.toDottedString()) + ".0." + v1.getSpecificTrap();
         }
         // Example: generic trap 2 gives SNMP_TRAPS_OID + ".3".
         return SNMP_TRAPS_OID + "." + (v1.getGenericTrap() + 1);
      }
      // v2c traps and informs carry the OID as a binding value. Without that binding the result is
      // an empty string.
      for (VariableBinding vb : pdu.getVariableBindings())
      {
         if (SnmpConstants.snmpTrapOID.equals(vb.getOid()))
         {
            return vb.getVariable().toString();
         }
      }
      return "";
   }

   /**
    * "oid = value" of each binding except sysUpTime.0 and snmpTrapOID.0, one per line.
    */
   static String getDetails(PDU pdu)
   {
      List<String> lines = new ArrayList<>();
      for (VariableBinding vb : pdu.getVariableBindings())
      {
         OID oid = vb.getOid();
         // These two bindings only identify the notification and its timing, so they are left out
         // of the details.
         if (SnmpConstants.sysUpTime.equals(oid) || SnmpConstants.snmpTrapOID.equals(oid))
         {
            continue;
         }
         lines.add(oid.toDottedString() + " = " + vb.toValueString());
      }
      // Returns an empty string when there are no other bindings.
      return String.join("\n", lines);
   }

   /**
    * The SNMP devices anywhere under the network (device folders included) whose device id has
    * the address; addresses are compared as IP addresses when both parse as literal addresses.
    */
   public List<BEnvironetSnmpDevice> findDevices(String address)
   {
      List<BEnvironetSnmpDevice> found = new ArrayList<>();
      BComplex parent = getParent();
      // Devices are searched only when the receiver sits directly in an SNMP network. Anywhere
      // else, every trap counts as from an unknown source.
      if (parent instanceof BEnvironetSnmpNetwork && address != null)
      {
         // The incoming address is trimmed once here; each device address is trimmed in
         // sameAddress.
         collectDevices((BComponent) parent, address.trim(), found);
      }
      return found;
   }

   private static void collectDevices(BComponent folder, String address, List<BEnvironetSnmpDevice> found)
   {
      for (BComponent child : folder.getChildren(BComponent.class))
      {
         // A device is matched but never descended into, so only devices at the top level or
         // inside non-device folders are found.
         if (child instanceof BEnvironetSnmpDevice)
         {
            BEnvironetSnmpDevice device = (BEnvironetSnmpDevice) child;
            // Devices whose id is of another type never match.
            if (device.getDeviceId() instanceof BEnvironetSnmpDeviceId
                && sameAddress(((BEnvironetSnmpDeviceId) device.getDeviceId()).getIpAddress(), address))
            {
               found.add(device);
            }
         }
         else if (!(child instanceof BEnvironetTrapReceiver))
         {
            collectDevices(child, address, found);
         }
      }
   }

   private static boolean sameAddress(String deviceAddress, String address)
   {
      if (deviceAddress == null)
      {
         return false;
      }
      String a = deviceAddress.trim();
      // A text match, ignoring case, covers host names and identical spellings without any
      // parsing.
      if (a.equalsIgnoreCase(address))
      {
         return true;
      }
      // Both sides must be literals, so getByName parses without a DNS lookup. For example, "::1"
      // and "0:0:0:0:0:0:0:1" are equal. Host names match only by text and are never resolved.
      if (isLiteralAddress(a) && isLiteralAddress(address))
      {
         try
         {
            return InetAddress.getByName(a).equals(InetAddress.getByName(address));
         }
         catch (IOException e)
         {
            // A string that passes the pattern but does not parse as an address counts as a
            // mismatch.
            return false;
         }
      }
      return false;
   }

   /**
    * True for IPv4 dotted quads and IPv6 literals, which InetAddress parses without a lookup.
    */
   private static boolean isLiteralAddress(String s)
   {
      // An IPv6 literal must contain a colon. Brackets and a "%" zone suffix are accepted in it.
      return s.matches("[0-9.]+") || (s.indexOf(':') >= 0 && s.matches("[0-9a-fA-F:.%\\[\\]]+"));
   }
}
