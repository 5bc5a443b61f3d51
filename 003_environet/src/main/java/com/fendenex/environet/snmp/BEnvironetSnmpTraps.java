/*
 * Receives SNMP traps for one device and turns each into a count, an informational alarm and,
 * optionally, a poll of the device. The same type plays two roles. The top instance under the
 * device holds the settings and the totals, and each child instance counts one trap OID and is the
 * alarm source for it. A call to handleTrap on either role always runs on the top instance. That
 * instance looks up or creates the group, records the trap on both, routes the alarm through the
 * alarm service, refreshes the device's AlarmSum child and may start a background poll, which at
 * most one thread runs at a time.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.util.AlarmUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SNMP traps of a device. The "snmpTraps" slot of a BEnvironetSnmpDevice holds one of these as a
 * container with the device's trap settings; under it there is one trap group per trap OID
 * received, also of this type, and each group is the alarm source of the informational alarms
 * raised for its traps. So a group sits two levels below its device, which AlarmUtils and
 * AlarmService rely on.
 */
public class BEnvironetSnmpTraps
   extends BComponent
   implements BIAlarmSource
{
   /*-
   class BEnvironetSnmpTraps
   {
      properties
      {
         enabled : boolean
            default {[false]}
         forcePollOnTrap : boolean
            default {[false]}
         alarmClass : String
            default {["defaultAlarmClass"]}
         trapOid : String
            flags {readonly}
            default {[""]}
         trapCount : int
            flags {readonly}
            default {[0]}
         lastTrapTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         lastTrapSource : String
            flags {readonly}
            default {[""]}
         lastTrapDetails : String
            flags {readonly}
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "enabled"

   /**
    * Whether traps from the device raise alarms. Read on the container under the device.
    */
   public static final Property enabled = newProperty(0, false, null);

   public boolean getEnabled() { return getBoolean(enabled); }

   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   //endregion Property "enabled"

   //region Property "forcePollOnTrap"

   /**
    * Whether a trap also makes the device poll all its points at once.
    */
   public static final Property forcePollOnTrap = newProperty(0, false, null);

   public boolean getForcePollOnTrap() { return getBoolean(forcePollOnTrap); }

   public void setForcePollOnTrap(boolean v) { setBoolean(forcePollOnTrap, v, null); }

   //endregion Property "forcePollOnTrap"

   //region Property "alarmClass"

   /**
    * Name of the alarm class the trap alarms are routed to.
    */
   public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);

   public String getAlarmClass() { return getString(alarmClass); }

   public void setAlarmClass(String v) { setString(alarmClass, v, null); }

   //endregion Property "alarmClass"

   //region Property "trapOid"

   /**
    * The trap OID of a trap group; empty on the container.
    */
   public static final Property trapOid = newProperty(Flags.READONLY, "", null);

   public String getTrapOid() { return getString(trapOid); }

   public void setTrapOid(String v) { setString(trapOid, v, null); }

   //endregion Property "trapOid"

   //region Property "trapCount"

   public static final Property trapCount = newProperty(Flags.READONLY, 0, null);

   public int getTrapCount() { return getInt(trapCount); }

   public void setTrapCount(int v) { setInt(trapCount, v, null); }

   //endregion Property "trapCount"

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

   //region Property "lastTrapDetails"

   public static final Property lastTrapDetails = newProperty(Flags.READONLY, "", null);

   public String getLastTrapDetails() { return getString(lastTrapDetails); }

   public void setLastTrapDetails(String v) { setString(lastTrapDetails, v, null); }

   //endregion Property "lastTrapDetails"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpTraps.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Prefix of the slot names of trap groups; the OID follows with its dots as underscores.
    */
   public static final String TRAP_GROUP_PREFIX = "trap_";

   /**
    * Alarm data keys beside AlarmUtils' "details".
    */
   public static final String FACET_SOURCE_NAME = "sourceName";
   public static final String FACET_MESSAGE = "msgText";
   public static final String FACET_TRAP_OID = "trapOid";
   public static final String FACET_TRAP_SOURCE = "trapSource";

   /**
    * Set while a forced poll started by a trap runs, so a burst of traps polls the device once.
    */
   private final AtomicBoolean forcePollRunning = new AtomicBoolean(false);

   /**
    * The device of this container (its parent) or of this trap group (its grandparent).
    */
   public BEnvironetSnmpDevice getSnmpDevice()
   {
      // Walks every ancestor, so a trap group two levels down finds the same device as its
      // container.
      for (BComplex c = getParent(); c != null; c = c.getParent())
      {
         if (c instanceof BEnvironetSnmpDevice)
         {
            return (BEnvironetSnmpDevice) c;
         }
      }
      return null;
   }

   /**
    * The container that carries the settings: this one when it is not inside another traps
    * component, else the enclosing one.
    */
   public BEnvironetSnmpTraps getTrapContainer()
   {
      BComplex parent = getParent();
      // Only the direct parent is checked, so this works for exactly two levels: a trap group
      // inside a container. An instance whose parent is not a traps component counts as a
      // container.
      return (parent instanceof BEnvironetSnmpTraps) ? (BEnvironetSnmpTraps) parent : this;
   }

   /**
    * Only trap groups may be added to a traps component.
    */
   @Override
   public boolean isChildLegal(BComponent child)
   {
      // Containers and groups both use this rule, so a group can technically hold groups too;
      // getTrapContainer still resolves only one level up.
      return child instanceof BEnvironetSnmpTraps;
   }

   /**
    * Handles one trap received from the device: when traps are enabled, counts it on its trap
    * group (made on first use), raises an informational alarm with the group as source in the
    * configured alarm class, updates the device's AlarmSum and, if asked for, force-polls the
    * device in the background. Returns false when traps are disabled and nothing was done.
    *
    * @param oid the trap OID (snmpTrapOID.0, or the OID made from a v1 trap)
    * @param sourceAddress the address the trap came from
    * @param details the variable bindings of the trap as text
    */
   public boolean handleTrap(String oid, String sourceAddress, String details)
   {
      // A call on a trap group is forwarded to its container, so the enabled, alarmClass and
      // forcePollOnTrap settings always come from the container, never from the group.
      BEnvironetSnmpTraps container = getTrapContainer();
      if (container != this)
      {
         return container.handleTrap(oid, sourceAddress, details);
      }
      // The enabled check runs after forwarding, so a group's own enabled value (set to true when
      // it is made) has no effect.
      if (!getEnabled())
      {
         EnvironetLogging.coreTrace(this, "Trap " + oid + " from " + sourceAddress + " ignored: traps disabled");
         return false;
      }

      // One timestamp is shared by the container and the group, so both show the same lastTrapTime
      // for this trap.
      BAbsTime now = Clock.time();
      String trapDetails = details == null ? "" : details;
      // The container counts every trap from the device, while the group below counts only its
      // OID; e.g. two traps of OID A and one of OID B leave the container at 3 and the groups at 2
      // and 1.
      recordTrap(sourceAddress, trapDetails, now);

      BEnvironetSnmpTraps group = getTrapGroup(oid);
      group.recordTrap(sourceAddress, trapDetails, now);

      // An alarm failure is logged and does not stop the AlarmSum update or the forced poll that
      // follow.
      try
      {
         group.raiseAlarm(oid, sourceAddress, trapDetails, getAlarmClass());
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Could not raise alarm for trap " + oid + " from " + sourceAddress, e);
      }

      updateAlarmSum();

      // forcePoll runs on the container, so its single-run flag covers traps of every OID from
      // this device.
      if (getForcePollOnTrap())
      {
         forcePoll();
      }
      return true;
   }

   /**
    * The trap group for the OID, added under this container when missing.
    */
   public synchronized BEnvironetSnmpTraps getTrapGroup(String oid)
   {
      // Null becomes "", and blanks and leading dots are removed, so ".1.3.6" and "1.3.6" share
      // one group; the key with dots is kept as the group's trapOid.
      String key = oid == null ? "" : oid.trim();
      while (key.startsWith("."))
      {
         key = key.substring(1);
      }
      // Dots become underscores and SlotPath.escape makes the rest a legal slot name; e.g.
      // ".1.3.6.1.4" gives the slot "trap_1_3_6_1_4", and a null OID gives "trap_".
      String name = SlotPath.escape(TRAP_GROUP_PREFIX + key.replace('.', '_'));
      // Synchronized, so two traps of a new OID arriving together add one group, not two.
      BValue existing = get(name);
      if (existing instanceof BEnvironetSnmpTraps)
      {
         return (BEnvironetSnmpTraps) existing;
      }
      BEnvironetSnmpTraps group = new BEnvironetSnmpTraps();
      group.setTrapOid(key);
      group.setEnabled(true);
      add(name, group);
      return group;
   }

   private void recordTrap(String sourceAddress, String details, BAbsTime time)
   {
      // Runs on both the container and the group; a null source becomes "", and details were
      // already made non-null by handleTrap.
      setTrapCount(getTrapCount() + 1);
      setLastTrapTime(time);
      setLastTrapSource(sourceAddress == null ? "" : sourceAddress);
      setLastTrapDetails(details);
   }

   /**
    * Routes an unacknowledged informational (alert) alarm with this component as its source.
    */
   private void raiseAlarm(String oid, String sourceAddress, String details, String alarmClassName)
   {
      BAlarmService alarmService = AlarmUtils.getAlarmService();
      if (alarmService == null)
      {
         EnvironetLogging.coreError(this, "No alarm service: trap " + oid + " raises no alarm");
         return;
      }

      BAlarmRecord record = new BAlarmRecord();
      // The source is the station ORD of this group's slot path, so alarms of one OID share one
      // source and can be traced back to the group.
      BOrd source = BOrd.make("station:|" + getSlotPath());
      record.set(BAlarmRecord.source, BOrdList.make(new BOrd[] { source }), null);
      // The alert source state with ackRequired set makes an event that must be acknowledged and
      // has no normal-state return to wait for.
      record.set(BAlarmRecord.sourceState, BSourceState.alert, null);
      record.setString(BAlarmRecord.alarmClass, alarmClassName, null);
      record.setBoolean(BAlarmRecord.ackRequired, true, null);

      BEnvironetSnmpDevice device = getSnmpDevice();
      String deviceName = device == null ? "" : device.getDisplayName(null);
      // With a device display name the text reads "Trap <oid> from <name> (<address>)"; without
      // one it is "Trap <oid> from <address>".
      String message = "Trap " + oid + " from " + (deviceName.isEmpty() ? sourceAddress : deviceName + " (" + sourceAddress + ")");
      // Each BFacets.make(data, ...) call merges one more key into the alarm data, giving
      // sourceName, msgText, details, trapOid and trapSource; null OID and source become "".
      BFacets data = BFacets.make(BFacets.make(FACET_SOURCE_NAME, AlarmUtils.TRAP_EVENT), BFacets.make(FACET_MESSAGE, message));
      data = BFacets.make(data, BFacets.make(AlarmUtils.DETAILS, details));
      data = BFacets.make(data, BFacets.make(FACET_TRAP_OID, oid == null ? "" : oid));
      data = BFacets.make(data, BFacets.make(FACET_TRAP_SOURCE, sourceAddress == null ? "" : sourceAddress));
      record.setAlarmData(data);

      // The alarm service sends the record to the alarm class named in the record, which comes
      // from the container's alarmClass property.
      alarmService.routeAlarm(record);
      EnvironetLogging.coreMessage(this, "Raised trap alarm: " + message);
   }

   private void updateAlarmSum()
   {
      BEnvironetSnmpDevice device = getSnmpDevice();
      // AlarmSum is looked up by slot name on the device and is used only when it is a BAlarmSum;
      // otherwise nothing happens.
      BValue sum = device == null ? null : device.get("AlarmSum");
      if (sum instanceof BAlarmSum)
      {
         // The info count is refreshed before the overall counts, and an error is logged so the
         // trap is still reported as handled.
         try
         {
            ((BAlarmSum) sum).updateInfoCount();
            ((BAlarmSum) sum).updateCounts();
         }
         catch (RuntimeException e)
         {
            EnvironetLogging.coreError(this, "Could not update AlarmSum after a trap", e);
         }
      }
   }

   /**
    * Polls all points of the device on a background thread, unless such a poll is still running.
    */
   private void forcePoll()
   {
      final BEnvironetSnmpDevice device = getSnmpDevice();
      // compareAndSet both tests and claims the flag, so of several traps arriving together only
      // the first starts a thread; the rest return at once. A missing or disabled device skips the
      // poll without claiming the flag.
      if (device == null || !device.getEnabled() || !forcePollRunning.compareAndSet(false, true))
      {
         return;
      }
      // pollDevice runs off the calling thread, so handleTrap returns without waiting for the
      // whole device to be read.
      Thread t = new Thread(() ->
      {
         try
         {
            device.pollDevice();
         }
         catch (RuntimeException e)
         {
            EnvironetLogging.coreError(this, "Forced poll after trap failed on " + device.getSlotPath(), e);
         }
         finally
         {
            // Cleared in finally, so a failed poll does not block later trap-driven polls.
            forcePollRunning.set(false);
         }
      }, "TrapPoll:" + device.getName());
      // A daemon thread does not keep the VM alive when the station shuts down during a poll.
      t.setDaemon(true);
      t.start();
   }
}
