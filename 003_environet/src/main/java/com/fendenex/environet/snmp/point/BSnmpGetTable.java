/*
 * Polls a group of SNMP proxy points as batched GETs on a timer shared by all tables. started and
 * a change of enabled call schedulePolling, which cancels any current timer and starts a
 * fixed-delay task at the device's scheduler rate; stopped cancels it. The task runs doPoll, which
 * collects the eligible proxies of the direct child points, sends each batch synchronously through
 * the device's transmitter, and delivers each response to that batch's proxies. pollTask and each
 * whole poll are guarded by the table's lock. After the batches, doPoll updates lastPollTime and
 * faultCause, and it records the device's last successful poll in a distributed map when any batch
 * succeeded.
 */
package com.fendenex.environet.snmp.point;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpTransmitter;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.util.DeviceDataUtils;
import com.tridium.ddf.comm.req.IDdfReadable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.baja.control.BControlPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * A group of SNMP proxy points, its direct children, read together: each poll gets the OIDs of
 * all enabled points in one GET (split into requests of at most maxOidsPerRequest OIDs) and hands
 * every point its own value. It polls on its own timer at the rate of the device's poll frequency
 * (the fast, normal or slow rate of the device's poll scheduler), and not at all while the table,
 * the device or the scheduler is disabled; the device polls it directly on a forced poll.
 */
public class BSnmpGetTable
   extends BComponent
{
   /*-
   class BSnmpGetTable
   {
      properties
      {
         enabled : boolean
            default {[true]}
         maxOidsPerRequest : int
            default {[20]}
         lastPollTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         faultCause : String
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

   //region Property "maxOidsPerRequest"

   /**
    * Upper bound of OIDs in one GET, so a large table does not exceed the agent's PDU size.
    */
   public static final Property maxOidsPerRequest = newProperty(0, 20, null);

   /**
    * doPoll treats values below 1 as 1.
    */
   public int getMaxOidsPerRequest() { return getInt(maxOidsPerRequest); }

   public void setMaxOidsPerRequest(int v) { setInt(maxOidsPerRequest, v, null); }

   //endregion Property "maxOidsPerRequest"

   //region Property "lastPollTime"

   public static final Property lastPollTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   /**
    * Set after every poll that sends requests, even when all of them failed.
    */
   public BAbsTime getLastPollTime() { return (BAbsTime) get(lastPollTime); }

   public void setLastPollTime(BAbsTime v) { set(lastPollTime, v, null); }

   //endregion Property "lastPollTime"

   //region Property "faultCause"

   public static final Property faultCause = newProperty(Flags.READONLY, "", null);

   /**
    * The first failing batch's status and message; cleared to empty when every batch succeeds.
    */
   public String getFaultCause() { return getString(faultCause); }

   public void setFaultCause(String v) { setString(faultCause, v, null); }

   //endregion Property "faultCause"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpGetTable.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Timer threads shared by all get tables; a poll blocks its thread for the SNMP round trip.
    */
   private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(4, r ->
   {
      // Daemon threads, so the timer pool does not keep the JVM alive.
      Thread t = new Thread(r, "SnmpGetTable");
      t.setDaemon(true);
      return t;
   });

   /**
    * The current timer task, or null when no polling is scheduled; guarded by the table's lock.
    */
   private ScheduledFuture<?> pollTask = null;

   ///////////////////////////////////////////////////////////////////////////
   // Lifecycle
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void started()
      throws Exception
   {
      super.started();
      schedulePolling();
   }

   @Override
   public void stopped()
      throws Exception
   {
      cancelPolling();
      super.stopped();
   }

   @Override
   public void changed(Property property, Context cx)
   {
      super.changed(property, cx);
      // Only enabled reschedules here. Changes to the device or its scheduler take effect only
      // when schedulePolling is called again.
      if (isRunning() && property == enabled)
      {
         // This covers disabling too, since schedulePolling cancels the old timer before checking
         // whether to poll.
         schedulePolling();
      }
   }

   /**
    * Only control points (and folders) belong in a get table.
    */
   @Override
   public boolean isChildLegal(BComponent child)
   {
      // Folders are accepted, but getTableProxies looks only at direct control point children, so
      // points inside a folder are not read by this table.
      return child instanceof BControlPoint || child instanceof BFolder;
   }

   ///////////////////////////////////////////////////////////////////////////
   // Scheduling
   ///////////////////////////////////////////////////////////////////////////

   /**
    * (Re)starts the poll timer at the current rate, or stops it when polling is off. The first
    * poll comes after a random part of one period, so tables of many devices do not all poll at
    * once.
    */
   public synchronized void schedulePolling()
   {
      // Cancelling first keeps at most one timer per table.
      cancelPolling();
      BEnvironetSnmpDevice device = getSnmpDevice();
      if (!isRunning() || !getEnabled() || device == null || !device.getEnabled())
      {
         return;
      }
      BPollScheduler scheduler = device.getPollScheduler();
      // With no scheduler, polling continues at the fallback rate.
      if (scheduler != null && !scheduler.getPollEnabled())
      {
         return;
      }
      // Floored at one second; for example, a scheduler fast rate of 500 ms gives 1000 ms.
      long rate = Math.max(1000L, getPollRate(device, scheduler));
      // Drawn from 0 up to, but not including, rate; for example, 0 to 14999 ms at a 15 s rate.
      long firstDelay = ThreadLocalRandom.current().nextLong(rate);
      // With a fixed delay, each period counts from the end of the previous poll, so a slow SNMP
      // round trip never overlaps the next run.
      pollTask = TIMER.scheduleWithFixedDelay(this::pollFromTimer, firstDelay, rate, TimeUnit.MILLISECONDS);
   }

   private synchronized void cancelPolling()
   {
      if (pollTask != null)
      {
         // Passing false lets a poll that is already running finish.
         pollTask.cancel(false);
         pollTask = null;
      }
   }

   /**
    * The scheduler's rate for the device's poll frequency; 5 s, 15 s or 60 s without one.
    */
   private static long getPollRate(BEnvironetSnmpDevice device, BPollScheduler scheduler)
   {
      // A null frequency is treated as normal.
      int frequency = device.getPollFrequency() == null ? BPollFrequency.NORMAL : device.getPollFrequency().getOrdinal();
      Property rateProp;
      long fallback;
      switch (frequency)
      {
         case BPollFrequency.FAST:
            rateProp = BPollScheduler.fastRate;
            fallback = 5000L;
            break;
         case BPollFrequency.SLOW:
            rateProp = BPollScheduler.slowRate;
            fallback = 60000L;
            break;
         default:
            rateProp = BPollScheduler.normalRate;
            fallback = 15000L;
            break;
      }
      BValue rate = scheduler == null ? null : scheduler.get(rateProp);
      // The fallback is used when there is no scheduler or the rate slot does not hold a BRelTime.
      return (rate instanceof BRelTime) ? ((BRelTime) rate).getMillis() : fallback;
   }

   private void pollFromTimer()
   {
      try
      {
         doPoll();
      }
      catch (Throwable e)
      {
         // An exception escaping a scheduleWithFixedDelay task stops all its later runs, so
         // catching everything here keeps the timer alive.
         EnvironetLogging.coreError(this, "SNMP get table poll failed: " + getSlotPath(), e);
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Polling
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The SNMP device this table is in, or null.
    */
   public BEnvironetSnmpDevice getSnmpDevice()
   {
      // Walks up through all ancestors, so the table can sit inside folders below the device.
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
    * The enabled SNMP proxy extensions of the table's points that have an OID, in slot order.
    */
   public List<BEnvironetSnmpProxyExt> getTableProxies()
   {
      List<BEnvironetSnmpProxyExt> proxies = new ArrayList<>();
      for (BControlPoint point : getChildren(BControlPoint.class))
      {
         if (point.getProxyExt() instanceof BEnvironetSnmpProxyExt)
         {
            BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt) point.getProxyExt();
            BEnvironetSnmpReadParams params = proxy.getSnmpPointId();
            // These are the same conditions under which a proxy's own doPoll would read.
            if (proxy.getEnabled() && params != null && params.hasObjectIdentifier())
            {
               proxies.add(proxy);
            }
         }
      }
      return proxies;
   }

   /**
    * Reads all the table's points now, whether or not polling is scheduled (a disabled table
    * reads nothing). Each batch of OIDs is one request through the device's transmitter; its
    * values go to the points, and a good answer records the device's last successful poll.
    */
   public synchronized void doPoll()
   {
      BEnvironetSnmpDevice device = getSnmpDevice();
      // Unlike schedulePolling, this checks neither the device's enabled flag nor the scheduler,
      // so a direct call reads anyway.
      if (!getEnabled() || device == null)
      {
         return;
      }
      List<BEnvironetSnmpProxyExt> proxies = getTableProxies();
      if (proxies.isEmpty())
      {
         return;
      }
      BEnvironetSnmpTransmitter transmitter = getTransmitter(device);
      // For example, 45 proxies with a limit of 20 give batches of 20, 20 and 5. A limit of 0 or
      // less gives batches of one.
      int batch = Math.max(1, getMaxOidsPerRequest());
      String fault = "";
      boolean anyOk = false;

      for (int start = 0; start < proxies.size(); start += batch)
      {
         // A view into proxies, sized by the limit, with the last batch possibly shorter.
         List<BEnvironetSnmpProxyExt> part = proxies.subList(start, Math.min(proxies.size(), start + batch));
         BEnvironetSnmpProxyExt first = part.get(0);
         // Device id, timeout and retry count come from the batch's first point. Every point of
         // the batch is a readable source of the request.
         BEnvironetSnmpReadRequest request = new BEnvironetSnmpReadRequest(
            device.getDeviceId(), first.getPointId(), first.getResponseTimeout(), first.getRetryCount());
         request.setReadableSource(part.toArray(new IDdfReadable[0]));

         // Runs synchronously on the calling thread and blocks it for the round trip.
         SnmpResponse response = transmitter.execute(request);
         // Hands the response to the batch's readable sources, whether it succeeded or not.
         request.deliver(response);
         if (response.isOk())
         {
            anyOk = true;
         }
         else if (fault.isEmpty())
         {
            // Only the first failing batch supplies the fault text; later failures are not
            // recorded.
            String message = response.getData(0);
            fault = EnvironetSnmpUtil.faultString(response.getReceiveStatus())
                    + (message == null || message.isEmpty() ? "" : ": " + message);
         }
      }

      setLastPollTime(Clock.time());
      // An empty string here clears the fault left by an earlier poll.
      setFaultCause(fault);
      if (anyOk)
      {
         recordSuccessfulPoll(device);
      }
   }

   /**
    * The transmitter of the device's communicator; a free-standing one when the device has none.
    */
   private static BEnvironetSnmpTransmitter getTransmitter(BEnvironetSnmpDevice device)
   {
      BValue comm = device.getCommunicator();
      if (comm instanceof BEnvironetSnmpCommunicator
          && ((BEnvironetSnmpCommunicator) comm).getTransmitter() instanceof BEnvironetSnmpTransmitter)
      {
         return (BEnvironetSnmpTransmitter) ((BEnvironetSnmpCommunicator) comm).getTransmitter();
      }
      // Without a suitable communicator, a new transmitter is made on every poll.
      return new BEnvironetSnmpTransmitter();
   }

   private void recordSuccessfulPoll(BEnvironetSnmpDevice device)
   {
      BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
      // Devices without device data or a UUID are skipped, because the UUID is the map key.
      if (deviceData == null || deviceData.getUuid() == null || deviceData.getUuid().isEmpty())
      {
         return;
      }
      try
      {
         ImdgService.getInstance().setMapValue(
            ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, deviceData.getUuid(), new Date());
      }
      catch (RuntimeException e)
      {
         // Logged rather than thrown, so a failed record does not undo the poll results already
         // set.
         EnvironetLogging.coreWarning(this, "Could not record last successful poll: " + e.getMessage());
      }
   }
}
