/*
 * Drives Environet's station-side lifecycle and a periodic update loop. started checks modules,
 * records the vendor version, optionally starts the data grid member and registers the web
 * resources; stationStarted plans the first update. Each update, run through the update action,
 * processes maintenance schedules, derived points and every alarm summary under the drivers
 * folder, then plans the next one. The loop is a chain of single Clock tickets, and planning
 * cancels any pending ticket so only one is waiting. stopped shuts down the grid member only if
 * this service started it.
 */
package com.fendenex.environet;

import com.fendenex.environet.evo.imdg.ImdgServerManager;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;
import com.fendenex.environet.niagara.facilities.svc.FormulaService;
import com.fendenex.environet.niagara.jaxrs.BaseResourceLoader;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.SystemConfigurationUtils;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnitConversion;
import javax.baja.util.BFolder;

/**
 * The Environet Service, kept at /Services/EnvironetService. It holds the station-wide Environet
 * settings (the unit conversion values are shown in) and the maintenance scheduler. When it
 * starts it checks the modules Environet needs, starts the member of the in-memory data grid the
 * web application reads device and point status from, and registers the resources that answer
 * the web application's requests. While running it updates, every update interval, the
 * maintenance scheduler, then the derived points and the alarm summary of every device.
 */
public class BEnvironetService
   extends BComponent
{
   /*-
   class BEnvironetService
   {
      properties
      {
         unitConversion : BUnitConversion
            default {[BUnitConversion.none]}
         updateInterval : BRelTime
            default {[BRelTime.makeSeconds(30)]}
         startImdgMember : boolean
            default {[true]}
         environetVersion : String
            flags {readonly}
            default {[""]}
         maintenanceScheduler : BFolder
            default {[new BFolder()]}
      }
      actions
      {
         update()
      }
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   //region Property "unitConversion"

   /**
    * The unit system values are shown in: none (each point's own units), metric or english.
    */
   public static final Property unitConversion = newProperty(0, BUnitConversion.none, null);
   public BUnitConversion getUnitConversion() { return (BUnitConversion) get(unitConversion); }
   public void setUnitConversion(BUnitConversion v) { set(unitConversion, v, null); }

   //endregion Property "unitConversion"

   //region Property "updateInterval"

   /**
    * Time between two updates of the maintenance scheduler and the alarm summaries.
    */
   public static final Property updateInterval = newProperty(0, BRelTime.makeSeconds(30), null);
   /**
    * Read at the end of each update, so a new interval applies from the next planned update on,
    * without cancelling the pending one.
    */
   public BRelTime getUpdateInterval() { return (BRelTime) get(updateInterval); }
   public void setUpdateInterval(BRelTime v) { set(updateInterval, v, null); }

   //endregion Property "updateInterval"

   //region Property "startImdgMember"

   /**
    * Whether this station runs the member of the in-memory data grid.
    */
   public static final Property startImdgMember = newProperty(0, true, null);
   /**
    * Read only in started, so a change takes effect the next time the service starts.
    */
   public boolean getStartImdgMember() { return getBoolean(startImdgMember); }
   public void setStartImdgMember(boolean v) { setBoolean(startImdgMember, v, null); }

   //endregion Property "startImdgMember"

   //region Property "environetVersion"

   public static final Property environetVersion = newProperty(Flags.READONLY, "", null);
   public String getEnvironetVersion() { return getString(environetVersion); }
   public void setEnvironetVersion(String v) { setString(environetVersion, v, null); }

   //endregion Property "environetVersion"

   //region Property "maintenanceScheduler"

   /**
    * Holds the maintenance schedules and tasks (see MaintenanceSchedulerUtils).
    */
   public static final Property maintenanceScheduler = newProperty(0, new BFolder(), null);
   public BComponent getMaintenanceScheduler() { return (BComponent) get(maintenanceScheduler); }
   public void setMaintenanceScheduler(BComponent v) { set(maintenanceScheduler, v, null); }

   //endregion Property "maintenanceScheduler"

   //region Action "update"

   public static final Action update = newAction(0, null);
   /**
    * Invoking the action runs doUpdate. The timed updates invoke this same action through Clock
    * tickets, so a manual invoke also replaces the pending ticket with a fresh full interval.
    */
   public void update() { invoke(update, null, null); }

   //endregion Action "update"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetService.class);

   //endregion Type

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/

   /**
    * Whether this service started the data grid member, and so stops it.
    */
   private boolean imdgStarted;

   @Override
   public void started()
      throws Exception
   {
      super.started();

      // Runs before anything else; an exception from it propagates out of started, and the grid
      // member and resources are then not set up.
      Environet.validateModules();
      String version = SystemConfigurationUtils.getVendorVersion(Environet.ENVIRONET_CORE);
      // A vendor version that comes back null is stored as an empty string.
      setEnvironetVersion(version == null ? "" : version);

      if (getStartImdgMember())
      {
         try
         {
            ImdgServerManager.getInstance().startup();
            // Set only after startup returns, so a failed startup leaves the flag false and
            // stopped does not try to shut down a member that never ran.
            imdgStarted = true;
         }
         catch (RuntimeException | LinkageError e)
         {
            // Without the member the station still runs; only the shared caches stay empty.
            EnvironetLogging.coreError(this, "Could not start the data grid member: " + e, e);
         }
      }

      BaseResourceLoader.loadAndRegisterBaseResources();
      EnvironetLogging.coreMessage(this, "Environet " + getEnvironetVersion() + " started");
   }

   /**
    * The first update runs once the whole station has started, so every alarm summary is there.
    */
   @Override
   public void stationStarted()
      throws Exception
   {
      super.stationStarted();
      scheduleUpdate(BRelTime.DEFAULT);
   }

   @Override
   public void stopped()
      throws Exception
   {
      if (imdgStarted)
      {
         // Cleared before shutdown, so a shutdown that throws is not retried by a later stop.
         imdgStarted = false;
         try
         {
            ImdgServerManager.getInstance().shutdown();
         }
         catch (RuntimeException | LinkageError e)
         {
            EnvironetLogging.coreWarning(this, "Could not stop the data grid member: " + e, e);
         }
      }
      super.stopped();
   }

   /**
    * Runs the maintenance scheduler, then works out the derived points, then updates the alarm
    * summary of every device, then plans the next update. Does nothing once the service has
    * stopped.
    */
   public void doUpdate()
   {
      // This check also ends the update chain: a ticket firing after stop returns here without
      // planning a successor.
      if (!isRunning())
      {
         return;
      }
      try
      {
         // Schedules are processed at the current time before the alarm summaries below ask
         // whether a device is under maintenance.
         MaintenanceSchedulerUtils.processSchedules(Clock.time());
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Maintenance scheduler update failed", e);
      }
      // Each step catches its own runtime failure, so a failing step neither skips the later ones
      // nor stops the next update from being planned.
      try
      {
         new FormulaService().updateDerivedPoints();
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreError(this, "Derived points update failed", e);
      }
      // Every BAlarmSum found under the drivers folder is updated in turn; one summary's failure
      // does not stop the others.
      for (BAlarmSum alarmSum : EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BAlarmSum.class))
      {
         try
         {
            // The info count comes first because updateCounts publishes the stored infoCount
            // rather than counting it.
            alarmSum.updateInfoCount();
            alarmSum.updateCounts();
         }
         catch (RuntimeException e)
         {
            EnvironetLogging.coreError(this, "Alarm summary update failed on " + alarmSum.getSlotPath(), e);
         }
      }
      scheduleUpdate(getUpdateInterval());
   }

   /**
    * The pending timed update, replaced whenever a new one is planned.
    */
   private Clock.Ticket updateTicket;

   /**
    * Schedules the update action on this component after the given delay, and only while running.
    * Cancelling the pending ticket first keeps a manual update and the timed chain from running as
    * two chains side by side.
    */
   private void scheduleUpdate(BRelTime delay)
   {
      if (isRunning())
      {
         if (updateTicket != null)
         {
            updateTicket.cancel();
         }
         updateTicket = Clock.schedule(this, delay, update, null);
      }
   }
}
