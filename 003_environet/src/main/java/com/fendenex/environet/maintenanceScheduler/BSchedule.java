/*
 * Holds one maintenance schedule as a component: its uuid, name, enabled flag, next start, length,
 * repeat interval and device ords. The scheduler calls isDue with the current time. When it
 * returns true, a task is opened from these properties and nextValidTime is moved past that time,
 * or enabled is cleared when the interval is not positive, so isDue is false again until the next
 * start. Tasks store the uuid in scheduleUuid, and lookups by uuid match on it, so started fills
 * it in when it is blank.
 */
package com.fendenex.environet.maintenanceScheduler;

import java.util.UUID;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A maintenance schedule: devices to put in maintenance for a length of time, from the next valid
 * time on, once or again every repeat interval. When its next valid time comes the maintenance
 * scheduler opens a task (BTaskValue) for it and moves the next valid time on by the repeat
 * interval, or disables a schedule that does not repeat. Schedules are kept in the "Schedules"
 * folder of the Environet Service's maintenance scheduler.
 */
public class BSchedule
   extends BComponent
{
   /*-
   class BSchedule
   {
      properties
      {
         uuid : String
            default {[""]}
         scheduleName : String
            default {[""]}
         enabled : boolean
            default {[true]}
         nextValidTime : BAbsTime
            default {[BAbsTime.NULL]}
         length : BRelTime
            default {[BRelTime.makeSeconds(3600)]}
         repeatInterval : BRelTime
            default {[BRelTime.DEFAULT]}
         devices : BOrdList
            default {[BOrdList.NULL]}
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   //region Property "uuid"

   public static final Property uuid = newProperty(0, "", null);
   public String getUuid() { return getString(uuid); }
   public void setUuid(String v) { setString(uuid, v, null); }

   //endregion Property "uuid"

   //region Property "scheduleName"

   public static final Property scheduleName = newProperty(0, "", null);
   public String getScheduleName() { return getString(scheduleName); }
   public void setScheduleName(String v) { setString(scheduleName, v, null); }

   //endregion Property "scheduleName"

   //region Property "enabled"

   public static final Property enabled = newProperty(0, true, null);
   /**
    * Cleared by the scheduler after a schedule with no positive repeat interval fires; isDue
    * returns false while it is false.
    */
   public boolean getEnabled() { return getBoolean(enabled); }
   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   //endregion Property "enabled"

   //region Property "nextValidTime"

   /**
    * When the next maintenance of this schedule starts.
    */
   public static final Property nextValidTime = newProperty(0, BAbsTime.NULL, null);
   public BAbsTime getNextValidTime() { return (BAbsTime) get(nextValidTime); }
   public void setNextValidTime(BAbsTime v) { set(nextValidTime, v, null); }

   //endregion Property "nextValidTime"

   //region Property "length"

   /**
    * How long each maintenance lasts.
    */
   public static final Property length = newProperty(0, BRelTime.makeSeconds(3600), null);
   /**
    * Added to the start to get an opened task's scheduledEnd; the default of 3600 seconds gives a
    * one-hour task.
    */
   public BRelTime getLength() { return (BRelTime) get(length); }
   public void setLength(BRelTime v) { set(length, v, null); }

   //endregion Property "length"

   //region Property "repeatInterval"

   /**
    * Time from one maintenance start to the next; zero for a schedule that runs once.
    */
   public static final Property repeatInterval = newProperty(0, BRelTime.DEFAULT, null);
   /**
    * Any value not above zero millis, negative ones included, disables the schedule after its one
    * run.
    */
   public BRelTime getRepeatInterval() { return (BRelTime) get(repeatInterval); }
   public void setRepeatInterval(BRelTime v) { set(repeatInterval, v, null); }

   //endregion Property "repeatInterval"

   //region Property "devices"

   /**
    * Ords of the devices put in maintenance.
    */
   public static final Property devices = newProperty(0, BOrdList.NULL, null);
   /**
    * Copied as it is onto every task the schedule opens; ords that no longer resolve stay in the
    * list.
    */
   public BOrdList getDevices() { return (BOrdList) get(devices); }
   public void setDevices(BOrdList v) { set(devices, v, null); }

   //endregion Property "devices"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSchedule.class);

   //endregion Type

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * A schedule without a uuid gets one when it starts.
    */
   @Override
   public void started()
      throws Exception
   {
      super.started();
      // A non-blank uuid is kept, so the schedule keeps the same uuid each time it starts and
      // tasks holding it in scheduleUuid still match.
      if (getUuid() == null || getUuid().trim().isEmpty())
      {
         setUuid(UUID.randomUUID().toString());
      }
   }

   /**
    * @return whether a maintenance of this schedule is due at the given time
    */
   public boolean isDue(BAbsTime now)
   {
      BAbsTime next = getNextValidTime();
      // Equal millis count as due. Example: next at 10:00:00.000 and now at 10:00:00.000 gives
      // true, so a run at exactly the start time opens the task. A BAbsTime.NULL next time never
      // fires.
      return getEnabled() && next != null && !next.equals(BAbsTime.NULL) && next.getMillis() <= now.getMillis();
   }
}
