/*
 * Holds a device's Environet data as Niagara properties and reacts when the collection id or the
 * enabled flag changes on a running component. Only those two properties have side effects. A uuid
 * change goes to the parent device's Environet SNMP poll scheduler, and either change makes the
 * parent's alarm summary recount and republish. The other properties are plain values that nothing
 * here acts on. Because the handler needs the parent device, it has an effect only while this
 * component sits under a device and is running.
 */
package com.fendenex.environet;

import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpPollScheduler;

import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The Environet data of a device, kept in the device's "DeviceData" slot: the id of the device's
 * collection in the web application (uuid), whether the collection is enabled, where it sits
 * (location, rack, circuit, tenant, group) and the license tier it counts against. The web
 * application writes these from its device templates.
 */
public class BDeviceData
   extends BComponent
{
   /*-
   class BDeviceData
   {
      properties
      {
         uuid : String
            default {[""]}
         enabled : boolean
            default {[true]}
         deviceName : String
            default {[""]}
         location : String
            default {[""]}
         rackName : String
            default {[""]}
         circuitName : String
            default {[""]}
         tenantId : String
            default {[""]}
         tenantName : String
            default {[""]}
         groupPath : String
            default {[""]}
         alarmSource : String
            default {[""]}
         licenseTier : BLicenseTiers
            default {[BLicenseTiers.DEFAULT]}
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   //region Property "uuid"

   /**
    * Id of the device's collection in the web application; also the key of the device in the
    * shared caches.
    */
   public static final Property uuid = newProperty(0, "", null);
   public String getUuid() { return getString(uuid); }
   public void setUuid(String v) { setString(uuid, v, null); }

   //endregion Property "uuid"

   //region Property "enabled"

   public static final Property enabled = newProperty(0, true, null);
   /**
    * False makes BAlarmSum count every followed point of the device as disabled. A device without
    * points then counts as one disabled item, ahead of maintenance, down or alarm states.
    */
   public boolean getEnabled() { return getBoolean(enabled); }
   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   //endregion Property "enabled"

   //region Property "deviceName"

   public static final Property deviceName = newProperty(0, "", null);
   public String getDeviceName() { return getString(deviceName); }
   public void setDeviceName(String v) { setString(deviceName, v, null); }

   //endregion Property "deviceName"

   //region Property "location"

   public static final Property location = newProperty(0, "", null);
   public String getLocation() { return getString(location); }
   public void setLocation(String v) { setString(location, v, null); }

   //endregion Property "location"

   //region Property "rackName"

   public static final Property rackName = newProperty(0, "", null);
   public String getRackName() { return getString(rackName); }
   public void setRackName(String v) { setString(rackName, v, null); }

   //endregion Property "rackName"

   //region Property "circuitName"

   public static final Property circuitName = newProperty(0, "", null);
   public String getCircuitName() { return getString(circuitName); }
   public void setCircuitName(String v) { setString(circuitName, v, null); }

   //endregion Property "circuitName"

   //region Property "tenantId"

   public static final Property tenantId = newProperty(0, "", null);
   public String getTenantId() { return getString(tenantId); }
   public void setTenantId(String v) { setString(tenantId, v, null); }

   //endregion Property "tenantId"

   //region Property "tenantName"

   public static final Property tenantName = newProperty(0, "", null);
   public String getTenantName() { return getString(tenantName); }
   public void setTenantName(String v) { setString(tenantName, v, null); }

   //endregion Property "tenantName"

   //region Property "groupPath"

   public static final Property groupPath = newProperty(0, "", null);
   public String getGroupPath() { return getString(groupPath); }
   public void setGroupPath(String v) { setString(groupPath, v, null); }

   //endregion Property "groupPath"

   //region Property "alarmSource"

   /**
    * Name shown as the source of the device's alarms.
    */
   public static final Property alarmSource = newProperty(0, "", null);
   public String getAlarmSource() { return getString(alarmSource); }
   public void setAlarmSource(String v) { setString(alarmSource, v, null); }

   //endregion Property "alarmSource"

   //region Property "licenseTier"

   public static final Property licenseTier = newProperty(0, BLicenseTiers.DEFAULT, null);
   public BLicenseTiers getLicenseTier() { return (BLicenseTiers) get(licenseTier); }
   public void setLicenseTier(BLicenseTiers v) { set(licenseTier, v, null); }

   //endregion Property "licenseTier"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BDeviceData.class);

   //endregion Type

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * A new uuid is handed to the device's SNMP poll scheduler, which records poll times under it;
    * a new uuid or enabled flag is pushed to the device's alarm summary, which publishes the
    * device's status under the uuid.
    */
   @Override
   public void changed(Property property, Context cx)
   {
      super.changed(property, cx);
      // isRunning is false until the component has started, so values loaded with the station
      // reach neither the scheduler nor the summary. They are picked up instead when the summary
      // starts and refreshes itself. Every property other than uuid and enabled is ignored here.
      if (!isRunning() || (property != uuid && property != enabled))
      {
         return;
      }

      // The parent may be null or not a device; each branch below checks its type, so such a
      // parent just skips the work.
      BComponent device = getParentComponent();
      // Only a uuid change concerns the poll scheduler, and only for an Environet SNMP device
      // whose scheduler is the Environet one; an enabled change never reaches it.
      if (property == uuid && device instanceof BEnvironetSnmpDevice)
      {
         BPollScheduler scheduler = ((BEnvironetSnmpDevice) device).getPollScheduler();
         if (scheduler instanceof BEnvironetSnmpPollScheduler)
         {
            ((BEnvironetSnmpPollScheduler) scheduler).updateDeviceUuid();
         }
      }

      // The summary is found in the device's ALARMSUM_KEY slot. A slot that is absent, holds
      // another type or holds a summary that is not running is skipped, since a stopped summary
      // recounts when it starts.
      BValue alarmSum = device == null ? null : device.get(Environet.ALARMSUM_KEY);
      if (alarmSum instanceof BAlarmSum && ((BAlarmSum) alarmSum).isRunning())
      {
         // updateCounts republishes under the current uuid and withdraws the previous entry, so a
         // uuid change from "a" to "b" removes a's counts and writes b's. Setting enabled to false
         // on a device with four points makes the next counts show four disabled points.
         try
         {
            ((BAlarmSum) alarmSum).updateCounts();
         }
         catch (RuntimeException e)
         {
            // A failed recount is only logged, so the property change itself never fails because
            // of the summary.
            EnvironetLogging.coreWarning(this, "Could not update the alarm summary of " + device.getSlotPath(), e);
         }
      }
   }
}
