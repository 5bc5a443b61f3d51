package com.fendenex.environet.snmp;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpPollScheduler;
import com.fendenex.environet.snmp.comm.CommunicationInterface;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.snmp.point.BSnmpGetTable;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.tridium.ddf.BDdfCommDevice;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.poll.BDdfPollScheduler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SNMP device of BEnvironetSnmpNetwork. Control points may not sit directly on it; they go in the
 * points extension. The license tier of its DeviceData is always set to tier2.
 */
public class BEnvironetSnmpDevice extends BDdfCommDevice implements LicensedComponent
{
   /*-
   class BEnvironetSnmpDevice
   {
      properties
      {
         enabled : boolean
            default {[true]}
            flags {summary}
         deviceId : BDdfIdParams
            default {[new BEnvironetSnmpDeviceId()]}
            flags {summary}
         communicator : BValue
            default {[new BEnvironetSnmpCommunicator()]}
            flags {summary}
         snmpTraps : BEnvironetSnmpTraps
            default {[new BEnvironetSnmpTraps()]}
         points : BPointDeviceExt
            default {[new BEnvironetSnmpPointDeviceExt()]}
         pollFrequency : BPollFrequency
            default {[BPollFrequency.slow]}
         pingParameters : BDdfIdParams
            default {[new BEnvironetSnmpPingParams()]}
         templateApplied : String
            readonly
         mibFile : string
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "enabled"

   /**
    * Slot for the {@code enabled} property.
    * @see #getEnabled
    * @see #setEnabled
    */
   public static final Property enabled = newProperty(0, true, MGR_INCLUDE);

   /**
    * Get the {@code enabled} property.
    * @see #enabled
    */
   public boolean getEnabled()
   {
      return getBoolean(enabled);
   }

   /**
    * Set the {@code enabled} property.
    * @see #enabled
    */
   public void setEnabled(boolean v)
   {
      setBoolean(enabled, v, null);
   }

   //endregion Property "enabled"

   //region Property "deviceId"

   /**
    * Slot for the {@code deviceId} property.
    * @see #getDeviceId
    * @see #setDeviceId
    */
   public static final Property deviceId = newProperty(0, new BEnvironetSnmpDeviceId(), MGR_INCLUDE);

   /**
    * Get the {@code deviceId} property.
    * @see #deviceId
    */
   public BDdfIdParams getDeviceId()
   {
      return (BDdfIdParams) get(deviceId);
   }

   /**
    * Set the {@code deviceId} property.
    * @see #deviceId
    */
   public void setDeviceId(BDdfIdParams v)
   {
      set(deviceId, v, null);
   }

   //endregion Property "deviceId"

   //region Property "communicator"

   /**
    * Slot for the {@code communicator} property.
    * @see #getCommunicator
    * @see #setCommunicator
    */
   public static final Property communicator = newProperty(0, new BEnvironetSnmpCommunicator(), MGR_INCLUDE);

   /**
    * Get the {@code communicator} property.
    * @see #communicator
    */
   public BValue getCommunicator()
   {
      return get(communicator);
   }

   /**
    * Set the {@code communicator} property.
    * @see #communicator
    */
   public void setCommunicator(BValue v)
   {
      set(communicator, v, null);
   }

   //endregion Property "communicator"

   //region Property "snmpTraps"

   /**
    * Slot for the {@code snmpTraps} property.
    * @see #getSnmpTraps
    * @see #setSnmpTraps
    */
   public static final Property snmpTraps = newProperty(0, new BEnvironetSnmpTraps(), null);

   /**
    * Get the {@code snmpTraps} property.
    * @see #snmpTraps
    */
   public BEnvironetSnmpTraps getSnmpTraps()
   {
      return (BEnvironetSnmpTraps) get(snmpTraps);
   }

   /**
    * Set the {@code snmpTraps} property.
    * @see #snmpTraps
    */
   public void setSnmpTraps(BEnvironetSnmpTraps v)
   {
      set(snmpTraps, v, null);
   }

   //endregion Property "snmpTraps"

   //region Property "points"

   /**
    * Slot for the {@code points} property.
    * @see #getPoints
    * @see #setPoints
    */
   public static final Property points = newProperty(0, new BEnvironetSnmpPointDeviceExt(), null);

   /**
    * Get the {@code points} property.
    * @see #points
    */
   public BPointDeviceExt getPoints()
   {
      return (BPointDeviceExt) get(points);
   }

   /**
    * Set the {@code points} property.
    * @see #points
    */
   public void setPoints(BPointDeviceExt v)
   {
      set(points, v, null);
   }

   //endregion Property "points"

   //region Property "pollFrequency"

   /**
    * Slot for the {@code pollFrequency} property.
    * @see #getPollFrequency
    * @see #setPollFrequency
    */
   public static final Property pollFrequency = newProperty(0, BPollFrequency.slow, null);

   /**
    * Get the {@code pollFrequency} property.
    * @see #pollFrequency
    */
   public BPollFrequency getPollFrequency()
   {
      return (BPollFrequency) get(pollFrequency);
   }

   /**
    * Set the {@code pollFrequency} property.
    * @see #pollFrequency
    */
   public void setPollFrequency(BPollFrequency v)
   {
      set(pollFrequency, v, null);
   }

   //endregion Property "pollFrequency"

   //region Property "pingParameters"

   /**
    * Slot for the {@code pingParameters} property.
    * @see #getPingParameters
    * @see #setPingParameters
    */
   public static final Property pingParameters =
      newProperty(0, new BEnvironetSnmpPingParams(), null);

   /**
    * Get the {@code pingParameters} property.
    * @see #pingParameters
    */
   public BDdfIdParams getPingParameters()
   {
      return (BDdfIdParams) get(pingParameters);
   }

   /**
    * Set the {@code pingParameters} property.
    * @see #pingParameters
    */
   public void setPingParameters(BDdfIdParams v)
   {
      set(pingParameters, v, null);
   }

   //endregion Property "pingParameters"

   //region Property "templateApplied"
   public static final Property templateApplied = newProperty(Flags.READONLY, "", null);
   /**
    * Read-only to users, so only code sets it.
    */
   public String getTemplateApplied() { return getString(templateApplied); }
   public void setTemplateApplied(String v) { setString(templateApplied, v, null); }
   //endregion Property "templateApplied"
   
   //region Property "mibFile"

   public static final Property mibFile =
      newProperty(0, "", null);

   public String getMibFile()
   {
      return getString(mibFile);
   }

   public void setMibFile(String v)
   {
      setString(mibFile, v, null);
   }

   //endregion Property "mibFile"

   //region Type

   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BEnvironetSnmpDevice.class);

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * SlotPath to the points folder
    */
   public static final String POINTS_UPPER = "Points";

   /**
    * Network Type of this Device
    *
    */
   public Type getNetworkType()
   {
      return BEnvironetSnmpNetwork.TYPE;
   }

   /**
    * Started
    *
    * @throws Exception
    */
   public void started()
      throws Exception
   {
      // The license tier is set before super.started so DeviceData carries tier2 once the device
      // runs. Failures are logged and rethrown, so the start still fails.
      try
      {
         setLicenseTier();
         super.started();
      }
      catch (Exception e)
      {
         EnvironetLogging.coreError(this, "Exception in super started");
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Stopped
    *
    * @throws Exception
    */
   public void stopped()
      throws Exception
   {
      // Polling is stopped before super.stopped so no poll runs while the device shuts down.
      stopDevicePolling();
      super.stopped();
   }

   /**
    * Is Child Legal
    *
    * @param child
    * @return
    */
   public boolean isChildLegal(BComponent child)
   {
      // A control point is rejected as a direct child; points belong under the points extension.
      boolean isChildLegal = true;
      if (child instanceof BControlPoint)
      {
         isChildLegal = false;
      }
      else
      {
         isChildLegal = super.isChildLegal(child);
      }
      return isChildLegal;
   }

   /**
    * Changed
    *
    * @param property
    * @param cx
    */
   public void changed(Property property, Context cx)
   {
      // Changes are handled only while running. Enabling, disabling or changing the poll rate
      // refreshes status and reschedules every get table.
      if (isRunning() && (property == enabled || property == pollFrequency))
      {
         updateStatus();
         updateSnmpGetTablePolling();
      }

      // A change to the child named "Points", matched without regard to case, recomputes the
      // license tier.
      if (isRunning() && property.getName().equalsIgnoreCase(POINTS_UPPER))
      {
         setLicenseTier();
      }
   }

   /**
    * Only direct BSnmpGetTable children of the points extension are rescheduled.
    */
   public void updateSnmpGetTablePolling()
   {
      BSnmpGetTable[] snmpGetTables =
         (BSnmpGetTable[]) getPoints().getChildren(BSnmpGetTable.class);
      for (BSnmpGetTable snmpGetTable : snmpGetTables)
      {
         snmpGetTable.schedulePolling();
      }
   }

   /**
    * Ping the device
    *
    * @throws Exception
    */
   public void doPing()
      throws Exception
   {
      // Taken before super.doPing because the ping updates status and health. A disabled device
      // never counts as down before the ping.
      boolean downBeforePing = this.getEnabled() && !this.getStatus().isValid();
      super.doPing();
      boolean isNowUp = !this.getHealth().getDown();
      if (downBeforePing && isNowUp)
      {
         // the device came back up, so refresh the alarm subscriptions of its sources
         AlarmUtils.refreshAlarmSumSubscriptions(this);
      }
   }

   public void stopDevicePolling()
   {
      // Null when the communicator is not a BDdfCommunicator; then there is nothing to stop.
      BPollScheduler scheduler = getPollScheduler();
      if (scheduler != null)
      {
         scheduler.stopThread();
         String mess = String.format("Stopped polling on " + getSlotPath());
         EnvironetLogging.coreTrace(this, mess);
      }
   }

   /**
    * Returns null unless the communicator is a BDdfCommunicator.
    */
   public BPollScheduler getPollScheduler()
   {
      BDdfPollScheduler scheduler = null;
      BValue comm = getCommunicator();
      if (comm instanceof BDdfCommunicator)
      {
         scheduler = ((BDdfCommunicator) comm).getPollScheduler();
      }
      return (BPollScheduler) scheduler;
   }

   /**
    * Does nothing when the device has no DeviceData.
    */
   public void closeSnmpConnection()
   {
      BDeviceData deviceData = DeviceDataUtils.getDeviceData(this);
      if (deviceData != null)
      {
         CommunicationInterface.closeInterface(deviceData.getUuid());
      }
   }

   /*-------------------
      Helpers
    -------------------*/

   /**
    * Set License Tier for Device Data
    */
   @Override
   public synchronized void setLicenseTier()
   {
      // Looks up a child slot named "DeviceData" and does nothing if it is missing or of another
      // type. The tier is written only when it differs, so an unchanged tier raises no change
      // event.
      BValue value = get("DeviceData");
      if (value instanceof BDeviceData)
      {
         BDeviceData deviceData = (BDeviceData) value;
         if (!BLicenseTiers.tier2.equals(deviceData.getLicenseTier()))
         {
            deviceData.setLicenseTier(BLicenseTiers.tier2);
         }
      }
   }

   //Polls all points on the device
   public void pollDevice()
   {
      // Assumes the communicator is a BEnvironetSnmpCommunicator; any other type makes this cast
      // throw.
      BEnvironetSnmpPollScheduler scheduler =
         (BEnvironetSnmpPollScheduler) ((BEnvironetSnmpCommunicator) getCommunicator())
            .getPollScheduler();
      // Remembered so polling is switched off again afterwards only when it was off before this
      // call.
      boolean isPollEnabled = scheduler.getPollEnabled();
      if (!isPollEnabled)
      {
         scheduler.doEnable();
      }

      // Get tables are polled before the individual points.
      BSnmpGetTable[] snmpGetTables =
         (BSnmpGetTable[]) getPoints().getChildren(BSnmpGetTable.class);
      for (BSnmpGetTable snmpGetTable : snmpGetTables)
      {
         snmpGetTable.doPoll();
      }

      for (BControlPoint point : getDevicePoints(this))
      {

         BAbstractProxyExt proxyExt = point.getProxyExt();
         // Timing covers every point, so points without an SNMP proxy also add a near-zero entry
         // to the poll statistics.
         long startTicks = Clock.ticks();

         if (proxyExt instanceof BEnvironetSnmpProxyExt)
         {
            try
            {
               BIDdfReadRequest ddfPollRequest =
                  ((BEnvironetSnmpProxyExt) proxyExt).makePollRequest();
               // The proxy is set as the readable source both on the request and on an enclosing
               // read request of its device id, so the response reaches this proxy.
               ddfPollRequest.setReadableSource(new IDdfReadable[] { (BEnvironetSnmpProxyExt) proxyExt });
               if ((Object) ddfPollRequest.getDeviceId().getParent() instanceof BEnvironetSnmpReadRequest)
               {
                  BEnvironetSnmpReadRequest readRequest =
                     (BEnvironetSnmpReadRequest) (Object) ddfPollRequest.getDeviceId().getParent();
                  readRequest.setReadableSource(new IDdfReadable[] { (BEnvironetSnmpProxyExt) proxyExt });
               }
               ((BEnvironetSnmpProxyExt) proxyExt).getDdfCommunicator().communicate(ddfPollRequest);
               // Recorded after each point whose request returns without an exception, so the
               // stored time is the latest such point. The map is keyed by the device UUID.
               BDeviceData deviceData = DeviceDataUtils.getDeviceData(this);
               if (deviceData != null && deviceData.getUuid() != null)
               {
                  // The map write runs as a privileged action, so it uses this code's own
                  // permissions.
                  AccessController.doPrivileged((PrivilegedAction<Object>) () ->
                  {
                     ImdgService.getInstance().setMapValue(
                        ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, deviceData.getUuid(),
                        new Date());
                     return null;
                  });
               }
            }
            catch (Exception e)
            {
               // A failing point is logged and the loop moves on to the next one.
               EnvironetLogging.coreError(this, "Error polling point: " + point.getSlotPath(), e);
            }
         }

         long endTicks = Clock.ticks();
         scheduler.updateStatsForPoll(endTicks - startTicks);

      }
      // Polling that was switched on for this call is switched off again 15 seconds later. Polling
      // that was already on is left alone.
      if (!isPollEnabled)
      {
         //disabling polling service after 15 seconds unless it was originally enabled
         Clock.schedule(scheduler, BRelTime.makeSeconds(15), BPollScheduler.disable, null);
      }
   }

   /**
    * Get Device Points
    *
    * @param device
    * @return List<BControlPoint>
    */
   private List<BControlPoint> getDevicePoints(BComponent device)
   {
      // Only direct control point children of the points folder are collected. The list is empty
      // when there is no points folder.
      List<BControlPoint> devicePoints = new ArrayList<>();
      BComponent pointsFolder = EnvironetUtils.getPointsFolder(this);
      if (pointsFolder != null)
      {
         BControlPoint[] points = (BControlPoint[]) pointsFolder.getChildren(BControlPoint.class);
         for (BControlPoint point : points)
         {
            devicePoints.add(point);
         }
      }
      return devicePoints;
   }
}
