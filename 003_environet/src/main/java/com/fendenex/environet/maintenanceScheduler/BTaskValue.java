/*
 * Holds one maintenance task as a component whose state is stored as text; getTaskStatus and
 * setTaskStatus map that text to and from MaintenanceEventDto.State. The scheduler turns a
 * Scheduled task Active when scheduledStart is reached and sets actualStart. It closes the task at
 * scheduledEnd, or when the task reads Complete; closing fills actualEnd and moves the task
 * between folders. scheduleUuid links back to the schedule that opened the task. collectionIds
 * holds the ids a maintenance event named, and is otherwise derived from the devices.
 */
package com.fendenex.environet.maintenanceScheduler;

import com.fendenex.environet.evo.facilities.jaxrs.dto.MaintenanceEventDto;

import java.util.UUID;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One maintenance of a set of devices: when it is scheduled to start and end, when it actually
 * started and ended, and its state (Scheduled, Active, Complete; the state names the web
 * application's maintenance events use). Open tasks are kept in the "Tasks" folder of the
 * Environet Service's maintenance scheduler and closed ones in "ClosedTasks".
 */
public class BTaskValue
   extends BComponent
{
   /*-
   class BTaskValue
   {
      properties
      {
         uuid : String
            default {[""]}
         taskName : String
            default {[""]}
         taskState : String
            default {[MaintenanceEventDto.State.SCHEDULED.displayName()]}
         scheduledStart : BAbsTime
            default {[BAbsTime.NULL]}
         scheduledEnd : BAbsTime
            default {[BAbsTime.NULL]}
         actualStart : BAbsTime
            default {[BAbsTime.NULL]}
         actualEnd : BAbsTime
            default {[BAbsTime.NULL]}
         devices : BOrdList
            default {[BOrdList.NULL]}
         scheduleUuid : String
            default {[""]}
         collectionIds : String
            default {[""]}
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   //region Property "uuid"

   public static final Property uuid = newProperty(0, "", null);
   public String getUuid() { return getString(uuid); }
   public void setUuid(String v) { setString(uuid, v, null); }

   //endregion Property "uuid"

   //region Property "taskName"

   public static final Property taskName = newProperty(0, "", null);
   public String getTaskName() { return getString(taskName); }
   public void setTaskName(String v) { setString(taskName, v, null); }

   //endregion Property "taskName"

   //region Property "taskState"

   /**
    * Display name of the task's state, e.g. "Active".
    */
   public static final Property taskState = newProperty(0, MaintenanceEventDto.State.SCHEDULED.displayName(), null);
   /**
    * Free text. getTaskStatus maps it back and treats any text it does not recognise as Scheduled,
    * so a bad value never throws.
    */
   public String getTaskState() { return getString(taskState); }
   public void setTaskState(String v) { setString(taskState, v, null); }

   //endregion Property "taskState"

   //region Property "scheduledStart"

   public static final Property scheduledStart = newProperty(0, BAbsTime.NULL, null);
   /**
    * A Scheduled task turns Active on the first scheduler run at or after this time; left as
    * BAbsTime.NULL, it never turns Active by time.
    */
   public BAbsTime getScheduledStart() { return (BAbsTime) get(scheduledStart); }
   public void setScheduledStart(BAbsTime v) { set(scheduledStart, v, null); }

   //endregion Property "scheduledStart"

   //region Property "scheduledEnd"

   public static final Property scheduledEnd = newProperty(0, BAbsTime.NULL, null);
   /**
    * An Active task is closed on the first scheduler run at or after this time; BAbsTime.NULL
    * keeps it open until its state is set to Complete.
    */
   public BAbsTime getScheduledEnd() { return (BAbsTime) get(scheduledEnd); }
   public void setScheduledEnd(BAbsTime v) { set(scheduledEnd, v, null); }

   //endregion Property "scheduledEnd"

   //region Property "actualStart"

   public static final Property actualStart = newProperty(0, BAbsTime.NULL, null);
   /**
    * Set to the run time when the task turns Active; on closing, a task that never had one gets
    * its actual end here instead.
    */
   public BAbsTime getActualStart() { return (BAbsTime) get(actualStart); }
   public void setActualStart(BAbsTime v) { set(actualStart, v, null); }

   //endregion Property "actualStart"

   //region Property "actualEnd"

   /**
    * BAbsTime.NULL until the task ends.
    */
   public static final Property actualEnd = newProperty(0, BAbsTime.NULL, null);
   /**
    * Written only when closing finds it still NULL; an end already set is kept.
    */
   public BAbsTime getActualEnd() { return (BAbsTime) get(actualEnd); }
   public void setActualEnd(BAbsTime v) { set(actualEnd, v, null); }

   //endregion Property "actualEnd"

   //region Property "devices"

   /**
    * Ords of the devices in maintenance.
    */
   public static final Property devices = newProperty(0, BOrdList.NULL, null);
   public BOrdList getDevices() { return (BOrdList) get(devices); }
   public void setDevices(BOrdList v) { set(devices, v, null); }

   //endregion Property "devices"

   //region Property "scheduleUuid"

   /**
    * Uuid of the schedule that opened the task; empty for a task made on its own.
    */
   public static final Property scheduleUuid = newProperty(0, "", null);
   public String getScheduleUuid() { return getString(scheduleUuid); }
   public void setScheduleUuid(String v) { setString(scheduleUuid, v, null); }

   //endregion Property "scheduleUuid"

   //region Property "collectionIds"

   /**
    * The web application's ids of the collections in maintenance (devices, racks, tenants or
    * groups), comma-separated, as the maintenance event named them; empty for a task opened by a
    * schedule.
    */
   public static final Property collectionIds = newProperty(0, "", null);
   /**
    * Read back by splitting on commas and trimming each part; blank parts are dropped, and while
    * this is non-blank the devices are not used for ids.
    */
   public String getCollectionIds() { return getString(collectionIds); }
   public void setCollectionIds(String v) { setString(collectionIds, v, null); }

   //endregion Property "collectionIds"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BTaskValue.class);

   //endregion Type

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * A task without a uuid gets one when it starts.
    */
   @Override
   public void started()
      throws Exception
   {
      super.started();
      // A non-blank uuid is kept, so lookups by uuid and removeTask keep finding the same task
      // after restarts.
      if (getUuid() == null || getUuid().trim().isEmpty())
      {
         setUuid(UUID.randomUUID().toString());
      }
   }

   /**
    * The task's state. The stored text is matched to a state by display name or constant name,
    * ignoring case; anything else reads as Scheduled.
    */
   public MaintenanceEventDto.State getTaskStatus()
   {
      // Null becomes an empty string and surrounding spaces are trimmed, so " Active " reads the
      // same as "Active".
      String stored = getTaskState() == null ? "" : getTaskState().trim();
      for (MaintenanceEventDto.State state : MaintenanceEventDto.State.values())
      {
         // Both spellings are accepted: the display name that setTaskStatus writes, and a constant
         // name such as "active" for ACTIVE. The first state in declaration order that matches
         // wins.
         if (state.displayName().equalsIgnoreCase(stored) || state.name().equalsIgnoreCase(stored))
         {
            return state;
         }
      }
      // Fallback for text that no state matches, so a task with a mistyped state is handled as not
      // yet started.
      return MaintenanceEventDto.State.SCHEDULED;
   }

   public void setTaskStatus(MaintenanceEventDto.State state)
   {
      // Null stores the Scheduled display name, so it reads back as Scheduled; states are always
      // written as display names, never as constant names.
      setTaskState(state == null ? MaintenanceEventDto.State.SCHEDULED.displayName() : state.displayName());
   }
}
