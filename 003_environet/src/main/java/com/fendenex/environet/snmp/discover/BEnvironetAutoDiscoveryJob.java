/*
 * Pings a range of addresses in parallel and collects the devices that answer. submit checks the
 * job is not already running and places it under its network, removing finished jobs there. It
 * then resets the status properties and starts runDiscovery on a daemon thread. runDiscovery
 * builds the address list, and discover feeds the addresses to a fixed pool that calls pingAddress
 * for each. Each answer is parsed into a discovered object and added as a child by addDiscovered.
 * The canceled flag and the pool are shared with doCancel so that any thread can stop the job.
 * Status properties are written under the job's lock.
 */
package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpTransmitter;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpPingResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Finds SNMP devices by pinging every address of a range (by default .1 to .254 of the station's
 * network) with the SNMP settings of the discovery preferences. Each address that answers the
 * ping OIDs becomes a child of the job: a BEnvironetSnmpDeviceId with that address and the
 * sysDescr, sysObjectID and sysName it returned, ready to become a device. A submitted job is
 * placed under its network (earlier finished jobs there are removed) and runs on its own thread;
 * it can be cancelled.
 */
public class BEnvironetAutoDiscoveryJob
   extends BComponent
   implements IDdfDiscoverer
{
   /**
    * Values of jobState; only STATE_RUNNING counts as active, and the last three are the possible
    * outcomes.
    */
   public static final String STATE_IDLE = "idle";
   public static final String STATE_RUNNING = "running";
   public static final String STATE_SUCCESS = "success";
   public static final String STATE_CANCELED = "canceled";
   public static final String STATE_FAILED = "failed";

   /*-
   class BEnvironetAutoDiscoveryJob
   {
      properties
      {
         discoveryPreferences : BDdfAutoDiscoveryPreferences
            default {[new BEnvironetSnmpDeviceDiscoveryPreferences()]}
         jobState : String
            flags {readonly}
            default {["idle"]}
         progress : int
            flags {readonly}
            default {[0]}
         discoveredCount : int
            flags {readonly}
            default {[0]}
         startTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         endTime : BAbsTime
            flags {readonly}
            default {[BAbsTime.NULL]}
         message : String
            flags {readonly}
            default {[""]}
      }
      actions
      {
         cancel()
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "discoveryPreferences"

   public static final Property discoveryPreferences = newProperty(0, new BEnvironetSnmpDeviceDiscoveryPreferences(), null);

   public BDdfAutoDiscoveryPreferences getDiscoveryPreferences() { return (BDdfAutoDiscoveryPreferences) get(discoveryPreferences); }

   public void setDiscoveryPreferences(BDdfAutoDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

   //endregion Property "discoveryPreferences"

   //region Property "jobState"

   public static final Property jobState = newProperty(Flags.READONLY, STATE_IDLE, null);

   public String getJobState() { return getString(jobState); }

   public void setJobState(String v) { setString(jobState, v, null); }

   //endregion Property "jobState"

   //region Property "progress"

   /**
    * Percent of the addresses tried.
    */
   public static final Property progress = newProperty(Flags.READONLY, 0, null);

   public int getProgress() { return getInt(progress); }

   public void setProgress(int v) { setInt(progress, v, null); }

   //endregion Property "progress"

   //region Property "discoveredCount"

   public static final Property discoveredCount = newProperty(Flags.READONLY, 0, null);

   public int getDiscoveredCount() { return getInt(discoveredCount); }

   public void setDiscoveredCount(int v) { setInt(discoveredCount, v, null); }

   //endregion Property "discoveredCount"

   //region Property "startTime"

   public static final Property startTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   public BAbsTime getStartTime() { return (BAbsTime) get(startTime); }

   public void setStartTime(BAbsTime v) { set(startTime, v, null); }

   //endregion Property "startTime"

   //region Property "endTime"

   public static final Property endTime = newProperty(Flags.READONLY, BAbsTime.NULL, null);

   public BAbsTime getEndTime() { return (BAbsTime) get(endTime); }

   public void setEndTime(BAbsTime v) { set(endTime, v, null); }

   //endregion Property "endTime"

   //region Property "message"

   public static final Property message = newProperty(Flags.READONLY, "", null);

   public String getMessage() { return getString(message); }

   public void setMessage(String v) { setString(message, v, null); }

   //endregion Property "message"

   //region Action "cancel"

   public static final Action cancel = newAction(0, null);

   //endregion Action "cancel"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetAutoDiscoveryJob.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   private final BEnvironetSnmpNetwork network;
   /**
    * Volatile because the job thread and the ping threads read it while doCancel sets it from
    * another thread.
    */
   private volatile boolean canceled = false;
   /**
    * Set only while discover runs, so doCancel can reach the pool; it is null before and after.
    */
   private volatile ExecutorService pool = null;

   public BEnvironetAutoDiscoveryJob()
   {
      // With no network, submit does not place the job anywhere, returns BOrd.NULL, and a
      // free-standing transmitter is used.
      this(null);
   }

   public BEnvironetAutoDiscoveryJob(BEnvironetSnmpNetwork network)
   {
      this.network = network;
   }

   /**
    * True while the job runs.
    */
   public boolean isActive()
   {
      return STATE_RUNNING.equals(getJobState());
   }

   /**
    * Starts the discovery: the job is added under its network, replacing finished earlier jobs,
    * and runs on its own thread. Returns the ORD of the job (the null ORD when it has no
    * network).
    */
   public synchronized BOrd submit(Context cx)
   {
      // A job already running cannot be submitted again; it throws rather than starting a second
      // thread on the same state.
      if (isActive())
      {
         throw new IllegalStateException("Discovery job already running");
      }
      // Placement happens only on the first submit; a job already under a parent is re-run where
      // it is. Only jobs that are not running are removed, so a running one stays.
      if (network != null && getParent() == null)
      {
         for (BEnvironetAutoDiscoveryJob old : network.getChildren(BEnvironetAutoDiscoveryJob.class))
         {
            if (!old.isActive() && old.getName() != null)
            {
               network.remove(old.getName());
            }
         }
         network.add(null, this);
      }
      // All status is reset before the thread starts, so isActive is already true when submit
      // returns, and a second submit is refused.
      canceled = false;
      setJobState(STATE_RUNNING);
      setProgress(0);
      setStartTime(Clock.time());
      setEndTime(BAbsTime.NULL);
      setMessage("");

      // Daemon, so a discovery still running does not keep the JVM alive on shutdown.
      Thread thread = new Thread(this::runDiscovery, "SnmpDiscovery:" + (getName() == null ? "job" : getName()));
      thread.setDaemon(true);
      thread.start();

      // The ORD is built from the slot path under the station, so it points at the job's place in
      // the component tree.
      return getParent() == null ? BOrd.NULL : BOrd.make("station:|" + getSlotPath());
   }

   /**
    * Stops a running discovery; addresses being pinged finish, no others start.
    */
   public void doCancel()
   {
      // The flag is set first so queued tasks that still run skip their ping. shutdownNow then
      // interrupts running pings and drops queued tasks. Dropped tasks never count toward
      // progress, so a canceled job can stop below 100.
      canceled = true;
      ExecutorService p = pool;
      if (p != null)
      {
         p.shutdownNow();
      }
   }

   private BEnvironetSnmpDeviceDiscoveryPreferences getSnmpPreferences()
   {
      BDdfAutoDiscoveryPreferences prefs = getDiscoveryPreferences();
      return (prefs instanceof BEnvironetSnmpDeviceDiscoveryPreferences)
         ? (BEnvironetSnmpDeviceDiscoveryPreferences) prefs : new BEnvironetSnmpDeviceDiscoveryPreferences();
   }

   private void runDiscovery()
   {
      // Success unless the job was canceled or an exception was thrown; a canceled run still
      // reports how many devices were found.
      String state = STATE_SUCCESS;
      String text;
      try
      {
         BEnvironetSnmpDeviceDiscoveryPreferences prefs = getSnmpPreferences();
         List<String> addresses = getAddresses(prefs);
         EnvironetLogging.coreMessage(this, "SNMP discovery of " + addresses.size() + " addresses started");
         discover(prefs, addresses);
         if (canceled)
         {
            state = STATE_CANCELED;
         }
         text = getDiscoveredCount() + " device(s) found in " + addresses.size() + " address(es)";
      }
      catch (Exception e)
      {
         state = STATE_FAILED;
         text = e.getClass().getSimpleName() + ": " + e.getMessage();
         EnvironetLogging.coreError(this, "SNMP discovery failed", e);
      }
      // The three final properties are set together under the lock, so a reader never sees the end
      // state with an old message.
      synchronized (this)
      {
         setMessage(text);
         setEndTime(Clock.time());
         setJobState(state);
      }
      EnvironetLogging.coreMessage(this, "SNMP discovery " + state + ": " + text);
   }

   /**
    * The addresses from the first to the last, stepping the last octet and stopping at 254.
    */
   private static List<String> getAddresses(BEnvironetSnmpDeviceDiscoveryPreferences prefs)
   {
      // An empty first or last address falls back to the template's own first or last, so both
      // ends can be left blank.
      BEnvironetSnmpDeviceId template = prefs.getDiscoveryParameters();
      BEnvironetSnmpDeviceId first = prefs.getFirstAddress().trim().isEmpty()
         ? (BEnvironetSnmpDeviceId) template.getFirst() : new BEnvironetSnmpDeviceId(prefs.getFirstAddress().trim());
      BEnvironetSnmpDeviceId last = prefs.getLastAddress().trim().isEmpty()
         ? (BEnvironetSnmpDeviceId) template.getLast() : new BEnvironetSnmpDeviceId(prefs.getLastAddress().trim());

      List<String> addresses = new ArrayList<>();
      BEnvironetSnmpDeviceId current = first;
      // At most 254 addresses; with the default first and last (.1 to .254), that is exactly 254.
      while (current != null && !current.isAfter(last) && addresses.size() < 254)
      {
         addresses.add(current.getIpAddress());
         BIDdfDiscoverParams next = current.getNext();
         // The loop also stops when getNext returns nothing usable or an address that is not after
         // the current one, so it cannot loop forever.
         if (!(next instanceof BEnvironetSnmpDeviceId) || !next.isAfter(current))
         {
            break; // no further address, or the octet wrapped around
         }
         current = (BEnvironetSnmpDeviceId) next;
      }
      return addresses;
   }

   private void discover(BEnvironetSnmpDeviceDiscoveryPreferences prefs, List<String> addresses)
      throws InterruptedException
   {
      BEnvironetSnmpTransmitter transmitter = getTransmitter();
      AtomicInteger done = new AtomicInteger();
      int total = addresses.size();
      // The pool size is clamped to 1..64: a maxParallelPings of 0 gives 1 thread and 100 gives
      // 64. Threads are daemon, like the job thread.
      ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(64, prefs.getMaxParallelPings())), r ->
      {
         Thread t = new Thread(r, "SnmpDiscoveryPing");
         t.setDaemon(true);
         return t;
      });
      // Published before any task is queued, so a cancel during submission can already shut the
      // pool down.
      pool = executor;
      try
      {
         for (String address : addresses)
         {
            // After a cancel, no more addresses are queued; those already queued check the flag
            // again before pinging.
            if (canceled)
            {
               break;
            }
            executor.execute(() ->
            {
               if (!canceled)
               {
                  pingAddress(transmitter, prefs, address);
               }
               // Counted even when the ping was skipped, so progress reaches 100 once every queued
               // task has run.
               int n = done.incrementAndGet();
               synchronized (this)
               {
                  // Integer percent: 127 of 254 done gives 50. The total == 0 guard avoids
                  // division by zero.
                  setProgress(total == 0 ? 100 : (n * 100) / total);
               }
            });
         }
      }
      finally
      {
         // shutdown lets queued tasks finish. The wait is at most one hour; an interrupt of this
         // thread ends discover with an exception, and the job ends as failed.
         executor.shutdown();
         executor.awaitTermination(1, TimeUnit.HOURS);
         pool = null;
      }
   }

   /**
    * Pings one address; an answer is added to the job as a discovered device id.
    */
   private void pingAddress(BEnvironetSnmpTransmitter transmitter, BEnvironetSnmpDeviceDiscoveryPreferences prefs, String address)
   {
      // Each ping gets its own copy of the discovery parameters, so parallel pings never share one
      // device id object.
      BEnvironetSnmpDeviceId candidate = (BEnvironetSnmpDeviceId) prefs.getDiscoveryParameters().newCopy();
      candidate.setIpAddress(address);
      // The ping parameters are copied too, and a negative retry count is clamped to 0.
      BEnvironetSnmpPingRequest request = new BEnvironetSnmpPingRequest(
         prefs.getTimeout(), Math.max(0, prefs.getRetryCount()), candidate,
         (BIDdfPingParams) prefs.getPingParameters().newCopy());
      request.setDiscoverParameters(candidate);
      request.setDiscoverer(this);

      SnmpResponse answer = transmitter.execute(request);
      // A failed answer, or one without values, means no device at that address and leaves no
      // trace in the job.
      if (!answer.isOk() || answer.getDataSize() == 0)
      {
         return;
      }
      // The response answers for the address it was sent to; the discovered object is made by the
      // ping response's own parsing.
      final BDdfIdParams pinged = request.getDiscoverParameters();
      // The anonymous subclass makes getDeviceId return the candidate that was pinged, so parsing
      // attaches the discovered values to that address.
      BEnvironetSnmpPingResponse response = new BEnvironetSnmpPingResponse(EnvironetSnmpUtil.toDataFrame(answer))
      {
         @Override
         public BDdfIdParams getDeviceId()
         {
            return pinged;
         }
      };
      for (BIDdfDiscoveryObject found : response.parseDiscoveryObjects(null))
      {
         // Only BValue results can be added as child slots; other discovery objects are ignored.
         if (found instanceof BValue)
         {
            addDiscovered(address, (BValue) found);
         }
      }
   }

   private synchronized void addDiscovered(String address, BValue found)
   {
      String name = SlotPath.escape("device_" + address.replace('.', '_').replace(':', '_'));
      // An address already found keeps its first entry; the count rises only when a child is
      // actually added. The method is synchronized because ping threads call it concurrently.
      if (get(name) == null)
      {
         add(name, found);
         setDiscoveredCount(getDiscoveredCount() + 1);
      }
   }

   /**
    * The network communicator's transmitter; a free-standing one when there is none.
    */
   private BEnvironetSnmpTransmitter getTransmitter()
   {
      // The network's transmitter is used only when both the communicator and its transmitter are
      // SNMP types; otherwise a new transmitter is made for this run.
      if (network != null && network.getCommunicator() instanceof BEnvironetSnmpCommunicator)
      {
         BEnvironetSnmpCommunicator comm = (BEnvironetSnmpCommunicator) network.getCommunicator();
         if (comm.getTransmitter() instanceof BEnvironetSnmpTransmitter)
         {
            return (BEnvironetSnmpTransmitter) comm.getTransmitter();
         }
      }
      return new BEnvironetSnmpTransmitter();
   }
}
