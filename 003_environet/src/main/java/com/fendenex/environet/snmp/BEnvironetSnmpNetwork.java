package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.alarm.BEnvironetSnmpRecipient;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.discover.BEnvironetAutoDiscoveryJob;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpDeviceDiscoveryPreferences;
import com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver;
import com.fendenex.environet.util.AlarmUtils;
import com.tridium.ddf.BDdfCommNetwork;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.naming.BOrd;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * SNMP network of Environet devices. It provides an SNMP agent, a trap receiver and an alarm
 * recipient, and runs discovery jobs.
 */
public class BEnvironetSnmpNetwork extends BDdfCommNetwork
{
   /*-
   class BEnvironetSnmpNetwork
   {
      properties
      {
         communicator : BValue
            default {[new BEnvironetSnmpCommunicator()]}
         discoveryPreferences : BDdfDiscoveryPreferences
            default {[new BEnvironetSnmpDeviceDiscoveryPreferences()]}
         environetTrapReceiver : BEnvironetTrapReceiver
            default {[new BEnvironetTrapReceiver()]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "communicator"

   /**
    * Slot for the {@code communicator} property.
    * @see #getCommunicator
    * @see #setCommunicator
    */
   public static final Property communicator = newProperty(0, new BEnvironetSnmpCommunicator(), null);

   /**
    * Get the {@code communicator} property.
    * @see #communicator
    */
   public BValue getCommunicator() { return get(communicator); }

   /**
    * Set the {@code communicator} property.
    * @see #communicator
    */
   public void setCommunicator(BValue v) { set(communicator, v, null); }

   //endregion Property "communicator"

   //region Property "discoveryPreferences"

   /**
    * Slot for the {@code discoveryPreferences} property.
    * @see #getDiscoveryPreferences
    * @see #setDiscoveryPreferences
    */
   public static final Property discoveryPreferences = newProperty(0, new BEnvironetSnmpDeviceDiscoveryPreferences(), null);

   /**
    * Get the {@code discoveryPreferences} property.
    * @see #discoveryPreferences
    */
   public BDdfDiscoveryPreferences getDiscoveryPreferences() { return (BDdfDiscoveryPreferences)get(discoveryPreferences); }

   /**
    * Set the {@code discoveryPreferences} property.
    * @see #discoveryPreferences
    */
   public void setDiscoveryPreferences(BDdfDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

   //endregion Property "discoveryPreferences"

   //region Property "environetTrapReceiver"

   /**
    * Slot for the {@code environetTrapReceiver} property.
    * @see #getEnvironetTrapReceiver
    * @see #setEnvironetTrapReceiver
    */
   public static final Property environetTrapReceiver = newProperty(0, new BEnvironetTrapReceiver(), null);

   /**
    * Get the {@code environetTrapReceiver} property.
    * @see #environetTrapReceiver
    */
   public BEnvironetTrapReceiver getEnvironetTrapReceiver() { return (BEnvironetTrapReceiver)get(environetTrapReceiver); }

   /**
    * Set the {@code environetTrapReceiver} property.
    * @see #environetTrapReceiver
    */
   public void setEnvironetTrapReceiver(BEnvironetTrapReceiver v) { set(environetTrapReceiver, v, null); }

   //endregion Property "environetTrapReceiver"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpNetwork.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * DeviceType
    *
    * @return Type
    */
   public Type getDeviceType()
   {
      return BEnvironetSnmpDevice.TYPE;
   }

   /**
    * Device Folder Type
    *
    * @return Type
    */
   public Type getDeviceFolderType()
   {
      return BEnvironetSnmpDeviceFolder.TYPE;
   }

   /**
    * Discovery Folder
    *
    * @return BFolder
    */
   public BFolder getDiscoveryFolder()
   {
      // This network has no discovery folder.
      return null;
   }

   /**
    * Started
    *
    */
   public void started()
   {
      // An agent is added only when none exists, so repeated starts do not stack agents.
      Object[] environetSnmpAgents = getChildren(BEnvironetSnmpAgent.class);
      if (environetSnmpAgents == null || environetSnmpAgents.length == 0)
      {
         add(null, new BEnvironetSnmpAgent());
      }

      // A new recipient is built on every start; whether one is already present is left to
      // AlarmUtils.
      AlarmUtils.addIfMissingToAlarmService(new BEnvironetSnmpRecipient());
   }

   @Override public void added(Property property, Context context)
   {
      super.changed(property, context);
      // Nothing is started while this network is not running.
      if(!isRunning()) return;

      // A device added at runtime is started here; a failure is logged and does not stop the add.
      BValue value = get(property.getName());
      if(value instanceof BEnvironetSnmpDevice)
      {
         // Start the newly added device

         try
         {
            ((BEnvironetSnmpDevice)value).started();
         }

         catch (Exception e)
         {
            EnvironetLogging.coreError(this, "error caught on started call to driver.");
            e.printStackTrace();
         }
      }
   }

   public BOrd doSubmitDiscoveryJob(BDdfAutoDiscoveryPreferences preferences)
   {
      // The network and the job each get their own copy of the preferences, so later edits to the
      // caller's object or to either copy leave the others unchanged.
      setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)preferences.newCopy());

      BEnvironetAutoDiscoveryJob job = new BEnvironetAutoDiscoveryJob(this);
      job.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)preferences.newCopy());
      return job.submit(DEV_NETWORK_DISCOVER_ACTION);
   }
}
