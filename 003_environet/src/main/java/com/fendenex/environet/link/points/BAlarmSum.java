/*
 * Sorts each point a device's alarm summary follows into one status and turns the tally into
 * counts, an overall status and cache entries. refreshSubscriptions snapshots the device's points,
 * and updateInfoCount stores the count of unacknowledged info alarms. updateCounts reads both,
 * classifies every point, publishes each point through its BStatExt and publishes the totals under
 * the device's DeviceData uuid. All three are synchronized on the summary, so a timed update and a
 * property-change update never interleave their counts or the published id.
 */
package com.fendenex.environet.link.points;

import com.fendenex.common.AlarmType;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ComponentStatusDto;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The alarm summary of a device, kept in the device's "AlarmSum" slot. It follows the device's
 * points (its subscriptions) and counts them by status: alarm, warning, fault, down, in
 * maintenance, disabled, normal or unknown; info is the number of unacknowledged informational
 * (trap) alarms of the device. Each update publishes the counts to the shared caches the web
 * application reads, under the device's collection id (its DeviceData uuid), and each point's
 * status and value under the point's id (its StatExt uuid).
 */
public class BAlarmSum
   extends BComponent
{
   /*-
   class BAlarmSum
   {
      properties
      {
         alarmCount : int        flags {readonly} default {[0]}
         warningCount : int      flags {readonly} default {[0]}
         infoCount : int         flags {readonly} default {[0]}
         faultCount : int        flags {readonly} default {[0]}
         downCount : int         flags {readonly} default {[0]}
         maintenanceCount : int  flags {readonly} default {[0]}
         disabledCount : int     flags {readonly} default {[0]}
         normalCount : int       flags {readonly} default {[0]}
         unknownCount : int      flags {readonly} default {[0]}
         overallStatus : String  flags {readonly} default {[ComponentStatus.UNKNOWN.name()]}
         lastUpdate : BAbsTime   flags {readonly} default {[BAbsTime.NULL]}
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   public static final Property alarmCount = newProperty(Flags.READONLY, 0, null);
   public int getAlarmCount() { return getInt(alarmCount); }
   public void setAlarmCount(int v) { setInt(alarmCount, v, null); }

   public static final Property warningCount = newProperty(Flags.READONLY, 0, null);
   public int getWarningCount() { return getInt(warningCount); }
   public void setWarningCount(int v) { setInt(warningCount, v, null); }

   public static final Property infoCount = newProperty(Flags.READONLY, 0, null);
   public int getInfoCount() { return getInt(infoCount); }
   public void setInfoCount(int v) { setInt(infoCount, v, null); }

   public static final Property faultCount = newProperty(Flags.READONLY, 0, null);
   public int getFaultCount() { return getInt(faultCount); }
   public void setFaultCount(int v) { setInt(faultCount, v, null); }

   public static final Property downCount = newProperty(Flags.READONLY, 0, null);
   public int getDownCount() { return getInt(downCount); }
   public void setDownCount(int v) { setInt(downCount, v, null); }

   public static final Property maintenanceCount = newProperty(Flags.READONLY, 0, null);
   public int getMaintenanceCount() { return getInt(maintenanceCount); }
   public void setMaintenanceCount(int v) { setInt(maintenanceCount, v, null); }

   public static final Property disabledCount = newProperty(Flags.READONLY, 0, null);
   public int getDisabledCount() { return getInt(disabledCount); }
   public void setDisabledCount(int v) { setInt(disabledCount, v, null); }

   public static final Property normalCount = newProperty(Flags.READONLY, 0, null);
   public int getNormalCount() { return getInt(normalCount); }
   public void setNormalCount(int v) { setInt(normalCount, v, null); }

   public static final Property unknownCount = newProperty(Flags.READONLY, 0, null);
   public int getUnknownCount() { return getInt(unknownCount); }
   public void setUnknownCount(int v) { setInt(unknownCount, v, null); }

   /**
    * Name of the device's overall status (a ComponentStatus).
    */
   public static final Property overallStatus = newProperty(Flags.READONLY, ComponentStatus.UNKNOWN.name(), null);
   public String getOverallStatus() { return getString(overallStatus); }
   public void setOverallStatus(String v) { setString(overallStatus, v, null); }

   public static final Property lastUpdate = newProperty(Flags.READONLY, BAbsTime.NULL, null);
   public BAbsTime getLastUpdate() { return (BAbsTime) get(lastUpdate); }
   public void setLastUpdate(BAbsTime v) { set(lastUpdate, v, null); }

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BAlarmSum.class);

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * The points followed, set by refreshSubscriptions.
    */
   private volatile List<BControlPoint> subscribedPoints = Collections.emptyList();

   /**
    * The collection id the counts were last published under, so they can be withdrawn when the
    * device's uuid changes.
    */
   private String publishedUuid;

   /**
    * Starting follows the points and publishes a first set of counts at once; BDeviceData only
    * updates a summary that is running.
    */
   @Override
   public void started()
      throws Exception
   {
      super.started();
      refreshSubscriptions();
   }

   @Override
   public void stopped()
      throws Exception
   {
      // Runs without the summary's lock; the field is volatile, so a later updateCounts sees the
      // empty list and counts the device itself as having no points.
      subscribedPoints = Collections.emptyList();
      super.stopped();
   }

   /**
    * @return the device this summary belongs to, or null when its parent is not a device
    */
   public BComponent getDevice()
   {
      BComponent parent = getParentComponent();
      // When the parent is not a BDevice, the device is looked up with
      // getDeviceForComponentManually. The result may then be a component of another type or null,
      // and the down and disabled status checks below apply only to a BDevice.
      return parent instanceof BDevice ? parent : EnvironetUtils.getDeviceForComponentManually(this);
   }

   /**
    * @return the points followed
    */
   public List<BControlPoint> getSubscribedPoints()
   {
      // The list is unmodifiable and replaced rather than changed in place, so callers may iterate
      // it while a refresh runs.
      return subscribedPoints;
   }

   /**
    * Follows the device's points as they are now (points come and go, and a device that was down
    * has its points back), then updates the counts.
    */
   public synchronized void refreshSubscriptions()
   {
      BComponent device = getDevice();
      // The points are copied, so later changes to the device's points are seen only at the next
      // refresh.
      subscribedPoints = device == null
         ? Collections.<BControlPoint>emptyList()
         : Collections.unmodifiableList(new ArrayList<>(EnvironetUtils.getDevicePoints(device)));
      updateInfoCount();
      updateCounts();
   }

   /**
    * Counts the device's unacknowledged informational (trap) alarms.
    */
   public synchronized void updateInfoCount()
   {
      BComponent device = getDevice();
      int count = 0;
      if (device != null)
      {
         try
         {
            count = AlarmUtils.getInfoUnackedAlarmsForDevice(device).size();
         }
         catch (RuntimeException e)
         {
            // no alarm service: nothing to count
            EnvironetLogging.coreTrace(this, "Info alarms not counted: " + e.getMessage());
         }
      }
      // Set even when counting failed or there is no device, so the count then drops to 0 rather
      // than keeping an old value.
      setInfoCount(count);
   }

   /**
    * Counts the followed points by status and publishes the counts and each point's status.
    * The status of a point is, in this order: disabled (the point, or the device or its
    * collection disabled), maintenance (the device in an active maintenance task), down (the
    * point or the device down), unknown (no value), fault, alarm or warning (the point in alarm;
    * warning when all its open alarms are warnings), else normal. A device without points counts
    * itself when it is disabled, in maintenance or down.
    */
   public synchronized void updateCounts()
   {
      BComponent device = getDevice();
      // Every status starts at 0, so the get and +1 below never meet a null, and statuses no point
      // reaches still report 0.
      Map<ComponentStatus, Integer> counts = new EnumMap<>(ComponentStatus.class);
      for (ComponentStatus status : ComponentStatus.values())
      {
         counts.put(status, 0);
      }

      boolean deviceDisabled = isDeviceDisabled(device);
      boolean deviceInMaintenance = device != null && MaintenanceSchedulerUtils.isUnderMaintenance(device);
      // Down means either the device's health reports down or its status has the down bit; a
      // device that is not a BDevice is never down here.
      boolean deviceDown = device instanceof BDevice
         && (((BDevice) device).getHealth().getDown() || hasBits(((BDevice) device).getStatus(), BStatus.down));
      Map<BControlPoint, AlarmType> openAlarms = getOpenAlarmTypes(device);

      // The volatile field is read once, so the loop and the empty check below work on the same
      // list even if stopped swaps it meanwhile.
      List<BControlPoint> points = subscribedPoints;
      for (BControlPoint point : points)
      {
         ComponentStatus status = getPointStatus(point, deviceDisabled, deviceInMaintenance, deviceDown, openAlarms.get(point));
         counts.put(status, counts.get(status) + 1);

         BValue statExt = point.get(Environet.STAT_EXT_KEY);
         // Points without a BStatExt in the STAT_EXT_KEY slot are counted but not published; only
         // a FAULT point is given a cause.
         if (statExt instanceof BStatExt)
         {
            ((BStatExt) statExt).publish(status, status == ComponentStatus.FAULT ? getFaultCause(point) : null);
         }
      }
      // With no points the device stands for itself as one item, with the same precedence as a
      // point: disabled, then maintenance, then down. A device in none of these leaves every point
      // count at 0.
      if (points.isEmpty())
      {
         if (deviceDisabled)
         {
            counts.put(ComponentStatus.DISABLED, 1);
         }
         else if (deviceInMaintenance)
         {
            counts.put(ComponentStatus.MAINTENANCE, 1);
         }
         else if (deviceDown)
         {
            counts.put(ComponentStatus.DOWN, 1);
         }
      }
      // getPointStatus never returns INFO, so this entry is the stored info count; it can decide
      // the overall status if INFO appears in STATUS_PRIORITY_ORDER.
      counts.put(ComponentStatus.INFO, getInfoCount());

      setAlarmCount(counts.get(ComponentStatus.ALARM));
      setWarningCount(counts.get(ComponentStatus.WARNING));
      setFaultCount(counts.get(ComponentStatus.FAULT));
      setDownCount(counts.get(ComponentStatus.DOWN));
      setMaintenanceCount(counts.get(ComponentStatus.MAINTENANCE));
      setDisabledCount(counts.get(ComponentStatus.DISABLED));
      setNormalCount(counts.get(ComponentStatus.NORMAL));
      setUnknownCount(counts.get(ComponentStatus.UNKNOWN));

      ComponentStatus overall = ComponentStatus.UNKNOWN;
      // The overall status is the first status in STATUS_PRIORITY_ORDER with a count above 0. With
      // one disabled, one alarm and one normal point, it is whichever of DISABLED, ALARM and
      // NORMAL comes first in that order; with every count at 0 it stays UNKNOWN.
      for (ComponentStatus status : ComponentStatusService.STATUS_PRIORITY_ORDER)
      {
         if (counts.get(status) > 0)
         {
            overall = status;
            break;
         }
      }
      setOverallStatus(overall.name());
      setLastUpdate(Clock.time());

      // The properties are all set before publishing, because publish reads the counts back from
      // them.
      publish(device, overall);
   }

   /**
    * Publishes the counts under the device's collection id.
    */
   private void publish(BComponent device, ComponentStatus overall)
   {
      BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
      String uuid = deviceData == null ? null : deviceData.getUuid();
      // Withdraws the previous entry when the uuid changed or is gone. Published under "a" and now
      // "b": "a" is removed before "b" is written. Now empty: "a" is removed and nothing is
      // written.
      if (publishedUuid != null && !publishedUuid.equals(uuid))
      {
         ImdgService.getInstance().remove(ImdgService.DistributedMapName.COMPONENT_STATUS, publishedUuid);
         publishedUuid = null;
      }
      // A null, empty or blank uuid publishes nothing, but the local counts stay set.
      if (uuid == null || uuid.trim().isEmpty())
      {
         return;
      }

      ComponentStatusDto componentStatusDto = new ComponentStatusDto();
      componentStatusDto.setOverall(overall);
      componentStatusDto.setAlarmCount(getAlarmCount());
      componentStatusDto.setWarningCount(getWarningCount());
      componentStatusDto.setInfoCount(getInfoCount());
      componentStatusDto.setFaultCount(getFaultCount());
      componentStatusDto.setDownCount(getDownCount());
      componentStatusDto.setMaintenanceCount(getMaintenanceCount());
      componentStatusDto.setDisabledCount(getDisabledCount());
      componentStatusDto.setNormalCount(getNormalCount());
      componentStatusDto.setUnknownCount(getUnknownCount());
      ComponentStatusService.getInstance().setComponentStatus(uuid, componentStatusDto);
      // Recorded only after the write, so the next change knows which entry to withdraw.
      publishedUuid = uuid;
   }

   private static ComponentStatus getPointStatus(BControlPoint point, boolean deviceDisabled, boolean deviceInMaintenance,
                                                 boolean deviceDown, AlarmType openAlarm)
   {
      // The point may have no out value; its null status then fails every bit check below, because
      // hasBits treats null as no bits set.
      BStatusValue out = PointUtils.getOut(point);
      BStatus status = out == null ? null : out.getStatus();

      // Order settles overlaps: a disabled point in alarm counts as disabled, a down point with a
      // fault counts as down, and a faulty point with an open warning counts as fault.
      if (deviceDisabled || hasBits(status, BStatus.disabled))
      {
         return ComponentStatus.DISABLED;
      }
      if (deviceInMaintenance)
      {
         return ComponentStatus.MAINTENANCE;
      }
      if (deviceDown || hasBits(status, BStatus.down))
      {
         return ComponentStatus.DOWN;
      }
      // Reached only when nothing above matched, so a point without a value still counts as
      // disabled, maintenance or down when its device is.
      if (status == null)
      {
         return ComponentStatus.UNKNOWN;
      }
      if (hasBits(status, BStatus.fault))
      {
         return ComponentStatus.FAULT;
      }
      if (openAlarm == AlarmType.WARNING)
      {
         return ComponentStatus.WARNING;
      }
      // The point's own alarm and unackedAlarm bits count as ALARM even when no open record was
      // found, for example when every record for the point is back to normal.
      if (openAlarm != null || status.isAlarm() || status.isUnackedAlarm())
      {
         return ComponentStatus.ALARM;
      }
      return ComponentStatus.NORMAL;
   }

   /**
    * For each point of the device with an alarm that is not back to normal, whether the worst of
    * those alarms is an alarm or only a warning.
    */
   private Map<BControlPoint, AlarmType> getOpenAlarmTypes(BComponent device)
   {
      // Keyed by the point that owns each alarm source extension; points without open alarms have
      // no entry, which getPointStatus reads as no alarm.
      Map<BControlPoint, AlarmType> openAlarms = new HashMap<>();
      if (device == null)
      {
         return openAlarms;
      }
      List<BAlarmRecord> records;
      try
      {
         records = AlarmUtils.getAlarmsForDevice(device);
      }
      catch (RuntimeException e)
      {
         // no alarm service: no open alarms
         EnvironetLogging.coreTrace(this, "Alarms not read: " + e.getMessage());
         return openAlarms;
      }
      for (BAlarmRecord record : records)
      {
         if (BSourceState.normal.equals(record.getSourceState()))
         {
            continue;
         }
         BIAlarmSource source = AlarmUtils.getAlarmSource(record);
         // Only alarms raised by a point's alarm extension can be tied to a point; other sources
         // are ignored.
         if (!(source instanceof BAlarmSourceExt))
         {
            continue;
         }
         BControlPoint point = ((BAlarmSourceExt) source).getParentPoint();
         if (point != null)
         {
            AlarmType type = AlarmUtils.getAlarmType(record);
            // ALARM wins once seen: WARNING then ALARM gives ALARM, ALARM then WARNING stays
            // ALARM, and any type other than WARNING, null included, counts as ALARM.
            if (openAlarms.get(point) != AlarmType.ALARM)
            {
               openAlarms.put(point, type == AlarmType.WARNING ? AlarmType.WARNING : AlarmType.ALARM);
            }
         }
      }
      return openAlarms;
   }

   private static boolean isDeviceDisabled(BComponent device)
   {
      if (device == null)
      {
         return false;
      }
      // Either a false enabled flag in DeviceData or the device's disabled status bit disables the
      // device; a null device is never disabled.
      BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
      if (deviceData != null && !deviceData.getEnabled())
      {
         return true;
      }
      return device instanceof BDevice && hasBits(((BDevice) device).getStatus(), BStatus.disabled);
   }

   private static String getFaultCause(BControlPoint point)
   {
      // Reads the slot named faultCause on the point's proxy extension; without the extension or
      // the slot there is no cause.
      BValue faultCause = point.getProxyExt() == null ? null : point.getProxyExt().get("faultCause");
      return faultCause == null ? null : faultCause.toString();
   }

   private static boolean hasBits(BStatus status, BStatus flag)
   {
      // True when the two share any bit, and false for a null status.
      return status != null && (status.getBits() & flag.getBits()) != 0;
   }
}
