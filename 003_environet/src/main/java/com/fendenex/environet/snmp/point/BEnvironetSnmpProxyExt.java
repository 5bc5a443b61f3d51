/*
 * Proxies one SNMP OID into its parent control point. While running, it registers with the poll
 * scheduler of its device's communicator, and it registers again when enabled or pollFrequency
 * changes. Each poll the scheduler runs goes to doPoll, which sends a read request built by
 * makePollRequest. write stores a copy of the value in writeValue and sends a write request built
 * by makeWriteRequest. Results come back through readOk, readFail, writeOk and writeFail, which
 * keep faultCause up to date. readOk also holds back numeric readings outside the valid range,
 * keeping the start of each out-of-range run in outOfValidRangeStartTime.
 */
package com.fendenex.environet.snmp.point;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.point.BIEnvironetProxyExt;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpTransactionMgr;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.poll.BDdfPollScheduler;
import com.tridium.ddf.poll.BIDdfPollable;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Proxy extension of a control point whose value comes from an OID of an SNMP device. Its point
 * id holds the OID and data type. Polls go through the device's communicator (and its poll
 * scheduler, with which the extension registers while running); readings pass the valid-range
 * filter of BIEnvironetProxyExt before they reach the point. Writes send the write value with a
 * SET of the same OID.
 */
public class BEnvironetSnmpProxyExt
   extends BProxyExt
   implements IDdfReadable, BIDdfPollable, BIPollable, BIEnvironetProxyExt
{
   /*-
   class BEnvironetSnmpProxyExt
   {
      properties
      {
         enabled : boolean
            default {[true]}
         pointId : BDdfIdParams
            default {[new BEnvironetSnmpPointId()]}
         pollFrequency : BPollFrequency
            default {[BPollFrequency.normal]}
         trimStrings : boolean
            default {[true]}
         faultCause : String
            flags {readonly}
            default {[""]}
         validRangeMin : double = +-inf default{[BDouble.NEGATIVE_INFINITY]}
         validRangeMax : double = +-inf default{[BDouble.POSITIVE_INFINITY]}
         invalidValueDelay : BRelTime = BRelTime.DEFAULT
         timeOutOfValidRange : BRelTime = BRelTime.DEFAULT
            readonly
         outOfValidRangeValue : double = strictnan default{[BDouble.NaN]}
            readonly
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "enabled"

   public static final Property enabled = newProperty(0, true, IDdfFacetConst.MGR_INCLUDE);

   public boolean getEnabled() { return getBoolean(enabled); }

   public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

   //endregion Property "enabled"

   //region Property "pointId"

   public static final Property pointId = newProperty(0, new BEnvironetSnmpPointId(), IDdfFacetConst.MGR_INCLUDE);

   public BDdfIdParams getPointId() { return (BDdfIdParams) get(pointId); }

   public void setPointId(BDdfIdParams v) { set(pointId, v, null); }

   //endregion Property "pointId"

   //region Property "pollFrequency"

   public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, IDdfFacetConst.MGR_INCLUDE);

   /**
    * The scheduler files a pollable under this frequency when it registers, so changed
    * re-registers after this property changes.
    */
   @Override
   public BPollFrequency getPollFrequency() { return (BPollFrequency) get(pollFrequency); }

   public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

   //endregion Property "pollFrequency"

   //region Property "trimStrings"

   /**
    * Whether string values lose leading and trailing blanks.
    */
   public static final Property trimStrings = newProperty(0, true, null);

   public boolean getTrimStrings() { return getBoolean(trimStrings); }

   public void setTrimStrings(boolean v) { setBoolean(trimStrings, v, null); }

   //endregion Property "trimStrings"

   //region Property "faultCause"

   /**
    * Why the last read or write failed; empty after a good one.
    */
   public static final Property faultCause = newProperty(Flags.READONLY, "", null);

   public String getFaultCause() { return getString(faultCause); }

   public void setFaultCause(String v) { setString(faultCause, v, null); }

   //endregion Property "faultCause"

   //region Property "validRangeMin"

   public static final Property validRangeMin = newProperty(0, BDouble.NEGATIVE_INFINITY.getDouble(), BFacets.make("precision", 4));

   /**
    * With the defaults of negative and positive infinity, no finite reading is out of range. A NaN
    * reading never is either, since both comparisons in readOk are false for NaN.
    */
   @Override
   public double getValidRangeMin() { return getDouble(validRangeMin); }

   @Override
   public void setValidRangeMin(double v) { setDouble(validRangeMin, v, null); }

   //endregion Property "validRangeMin"

   //region Property "validRangeMax"

   public static final Property validRangeMax = newProperty(0, BDouble.POSITIVE_INFINITY.getDouble(), BFacets.make("precision", 4));

   @Override
   public double getValidRangeMax() { return getDouble(validRangeMax); }

   @Override
   public void setValidRangeMax(double v) { setDouble(validRangeMax, v, null); }

   //endregion Property "validRangeMax"

   //region Property "invalidValueDelay"

   public static final Property invalidValueDelay = newProperty(0, BRelTime.DEFAULT, null);

   /**
    * Must be positive for an out-of-range reading ever to reach the point; readOk passes it on
    * only once the run has lasted longer than this.
    */
   @Override
   public BRelTime getInvalidValueDelay() { return (BRelTime) get(invalidValueDelay); }

   @Override
   public void setInvalidValueDelay(BRelTime v) { set(invalidValueDelay, v, null); }

   //endregion Property "invalidValueDelay"

   //region Property "timeOutOfValidRange"

   public static final Property timeOutOfValidRange = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);

   /**
    * Written only by readOk: the length of the current out-of-range run, reset to BRelTime.DEFAULT
    * when a reading is back in range.
    */
   public BRelTime getTimeOutOfValidRange() { return (BRelTime) get(timeOutOfValidRange); }

   public void setTimeOutOfValidRange(BRelTime v) { set(timeOutOfValidRange, v, null); }

   //endregion Property "timeOutOfValidRange"

   //region Property "outOfValidRangeValue"

   public static final Property outOfValidRangeValue = newProperty(Flags.READONLY, BDouble.NaN.getDouble(), null);

   /**
    * The last held-back reading in point units; NaN when nothing is held back.
    */
   public double getOutOfValidRangeValue() { return getDouble(outOfValidRangeValue); }

   public void setOutOfValidRangeValue(double v) { setDouble(outOfValidRangeValue, v, null); }

   //endregion Property "outOfValidRangeValue"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpProxyExt.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * The value last asked to be written; null until the first write.
    */
   private volatile BStatusValue writeValue = null;

   /**
    * Start of the current run of out-of-range readings; null while readings are in range.
    */
   private Long outOfValidRangeStartTime = null;

   /**
    * The scheduler this extension registered with while running.
    */
   private BDdfPollScheduler subscribedScheduler = null;

   ///////////////////////////////////////////////////////////////////////////
   // Lifecycle
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public void started()
      throws Exception
   {
      // Registering after the base start and unregistering before the base stop keeps the
      // registration inside the running period.
      super.started();
      subscribe();
   }

   @Override
   public void stopped()
      throws Exception
   {
      unsubscribe();
      super.stopped();
   }

   /**
    * Enabling, disabling or a new poll frequency re-registers with the scheduler, which files
    * pollables by frequency when they register.
    */
   @Override
   public void changed(Property property, Context cx)
   {
      super.changed(property, cx);
      // Changes made while the component is not running are skipped; started registers with the
      // current values anyway.
      if (isRunning() && (property == enabled || property == pollFrequency))
      {
         // Unsubscribing first is required, because subscribe returns early while
         // subscribedScheduler is set. Without it, a new frequency would never reach the
         // scheduler.
         unsubscribe();
         subscribe();
      }
   }

   private synchronized void subscribe()
   {
      // Guards against registering twice. A disabled extension never registers, so disabling it
      // leaves it unsubscribed after changed runs.
      if (subscribedScheduler != null || !getEnabled())
      {
         return;
      }
      try
      {
         // getDdfCommunicator throws IllegalStateException when there is no SNMP device or
         // communicator. The catch below turns that into a trace, so the point is simply not
         // polled and start does not fail.
         BDdfPollScheduler scheduler = getDdfCommunicator().getPollScheduler();
         if (scheduler != null)
         {
            scheduler.subscribe(this);
            // Recorded only after the call succeeds, so unsubscribe always goes to the scheduler
            // that actually holds this extension.
            subscribedScheduler = scheduler;
         }
      }
      catch (RuntimeException e)
      {
         EnvironetLogging.coreTrace(this, "Not polled (no SNMP device): " + getSlotPath(), e);
      }
   }

   private synchronized void unsubscribe()
   {
      if (subscribedScheduler != null)
      {
         subscribedScheduler.unsubscribe(this);
         subscribedScheduler = null;
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Device and communication
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The point id as SNMP read parameters, or null when the point id is of another type.
    */
   public BEnvironetSnmpReadParams getSnmpPointId()
   {
      BDdfIdParams id = getPointId();
      // A null point id also fails instanceof and gives null.
      return (id instanceof BEnvironetSnmpReadParams) ? (BEnvironetSnmpReadParams) id : null;
   }

   /**
    * The SNMP device above this extension.
    *
    * @throws IllegalStateException when the point is not under an SNMP device
    */
   public BEnvironetSnmpDevice getSnmpDevice()
   {
      BDevice device = getDevice();
      if (device instanceof BEnvironetSnmpDevice)
      {
         return (BEnvironetSnmpDevice) device;
      }
      throw new IllegalStateException("Not under an SNMP device: " + getSlotPath());
   }

   /**
    * The communicator of the device.
    *
    * @throws IllegalStateException when there is no SNMP device or it has no DDF communicator
    */
   public BDdfCommunicator getDdfCommunicator()
   {
      BValue comm = getSnmpDevice().getCommunicator();
      if (comm instanceof BDdfCommunicator)
      {
         return (BDdfCommunicator) comm;
      }
      throw new IllegalStateException("SNMP device has no communicator: " + getSlotPath());
   }

   /**
    * The receiver's response timeout of the device's communicator; 3 seconds without one.
    */
   public BRelTime getResponseTimeout()
   {
      try
      {
         BDdfCommunicator comm = getDdfCommunicator();
         // A communicator without a receiver falls through to the 3-second default.
         if (comm.getReceiver() != null)
         {
            return comm.getReceiver().getResponseTimeout();
         }
      }
      catch (RuntimeException e)
      {
         // no device: the default below
      }
      // Also reached when getDdfCommunicator throws because the point is not under an SNMP device.
      return BRelTime.makeSeconds(3);
   }

   /**
    * The retry count of the device's transaction manager; 0 without one.
    */
   public int getRetryCount()
   {
      try
      {
         BDdfCommunicator comm = getDdfCommunicator();
         // Both checks must hold. Any other communicator or transaction manager type gives 0
         // retries.
         if (comm instanceof BEnvironetSnmpCommunicator
             && ((BEnvironetSnmpCommunicator) comm).getTransactionManager() instanceof BEnvironetSnmpTransactionMgr)
         {
            return ((BEnvironetSnmpTransactionMgr) ((BEnvironetSnmpCommunicator) comm).getTransactionManager()).getRetryCount();
         }
      }
      catch (RuntimeException e)
      {
         // no device: no retries
      }
      return 0;
   }

   /**
    * A read of this point's OID from its device, with this extension as readable source. The
    * request owns copies of the device id and the point id.
    */
   public BEnvironetSnmpReadRequest makePollRequest()
   {
      BEnvironetSnmpDevice device = getSnmpDevice();
      BDdfIdParams readParams = getPointId();
      BEnvironetSnmpReadRequest request =
         new BEnvironetSnmpReadRequest(device.getDeviceId(), readParams, getResponseTimeout(), getRetryCount());
      // This extension is the readable that gets the outcome, through readOk or readFail.
      request.setReadableSource(new IDdfReadable[] { this });
      return request;
   }

   /**
    * A write of this point's write value to its OID.
    */
   public BEnvironetSnmpWriteRequest makeWriteRequest()
   {
      BEnvironetSnmpDevice device = getSnmpDevice();
      // The request gets this extension, from which it can take the write value that write stored
      // just before.
      return new BEnvironetSnmpWriteRequest(device.getDeviceId(), new BEnvironetSnmpProxyExt[] { this }, getResponseTimeout());
   }

   /**
    * Polls the point once through the device's communicator, unless the extension or its device
    * is disabled or no OID is set. This is what the poll scheduler runs for this pollable.
    */
   public void doPoll()
   {
      // The cheap checks come first. getSnmpDevice below throws IllegalStateException when the
      // point is not under an SNMP device.
      BEnvironetSnmpReadParams params = getSnmpPointId();
      if (!getEnabled() || params == null || !params.hasObjectIdentifier())
      {
         return;
      }
      BEnvironetSnmpDevice device = getSnmpDevice();
      if (!device.getEnabled())
      {
         return;
      }
      // The outcome reaches this extension as the request's readable source.
      getDdfCommunicator().communicate(makePollRequest());
   }

   /**
    * The value to write, as the last write asked for; null before any write.
    */
   public BStatusValue getWriteValue()
   {
      return writeValue;
   }

   /**
    * Writes the value to the device: it becomes the write value and a write request goes through
    * the device's communicator. The outcome arrives through writeOk or writeFail.
    */
   public void write(BStatusValue value)
   {
      if (value == null)
      {
         return;
      }
      // Stored as a copy, so later changes to the caller's object do not alter the pending write.
      // The field is volatile so the thread handling the request sees the new value.
      writeValue = (BStatusValue) value.newCopy();
      // Throws IllegalStateException when there is no SNMP device, after writeValue has already
      // been replaced.
      getDdfCommunicator().communicate(makeWriteRequest());
   }

   ///////////////////////////////////////////////////////////////////////////
   // Results
   ///////////////////////////////////////////////////////////////////////////

   /**
    * A reading for the point. A valid reading clears the fault cause. Numeric readings are
    * checked against the valid range, in point units (after a linear conversion): an
    * out-of-range value is held back, and only shown in outOfValidRangeValue, until it has been
    * out of range for longer than invalidValueDelay (with a zero delay it is never passed on).
    */
   @Override
   public void readOk(BStatusValue newValue)
   {
      if (newValue == null)
      {
         return;
      }
      boolean valid = newValue.getStatus().isValid();
      // Only a valid reading clears the cause; an invalid one keeps the last failure text.
      if (valid && !getFaultCause().isEmpty())
      {
         setFaultCause("");
      }

      BValue value = newValue.getValueValue();
      if (valid && value instanceof BDouble)
      {
         // For example, a linear conversion with scale 0.1 and offset 0 turns a device value of
         // 1234 into 123.4, and 123.4 is what gets compared with the range.
         double v = toPointUnits(newValue, ((BDouble) value).getDouble());
         if (v < getValidRangeMin() || v > getValidRangeMax())
         {
            long now = System.currentTimeMillis();
            if (outOfValidRangeStartTime == null)
            {
               // Set only on the first reading of a run and kept on later ones, so the elapsed
               // time keeps growing while readings stay out of range.
               outOfValidRangeStartTime = now;
            }
            // For example, with a range of 0 to 100 and a delay of 30 s, readings of 120 at t,
            // t+20 s and t+31 s give times of 0, 20 s and 31 s. Only the last one passes the test
            // below.
            setTimeOutOfValidRange(BRelTime.make(now - outOfValidRangeStartTime));
            setOutOfValidRangeValue(v);
            long delay = getInvalidValueDelay().getMillis();
            if (!(delay > 0 && getTimeOutOfValidRange().getMillis() > delay))
            {
               // Returning here skips super.readOk, so the point keeps its previous value and
               // status.
               return;
            }
         }
         else
         {
            // Back in range, the run ends, and the next excursion starts counting from zero.
            outOfValidRangeStartTime = null;
            setTimeOutOfValidRange(BRelTime.DEFAULT);
            setOutOfValidRangeValue(Double.NaN);
         }
      }
      else
      {
         // An invalid or non-numeric reading clears only the shown value. outOfValidRangeStartTime
         // and timeOutOfValidRange stay as they are, so a run resumes counting from its old start.
         setOutOfValidRangeValue(Double.NaN);
      }
      super.readOk(newValue);
   }

   private double toPointUnits(BStatusValue deviceValue, double raw)
   {
      // Only a linear conversion is applied; with any other conversion the range check uses the
      // raw device value.
      BProxyConversion conversion = getConversion();
      if (conversion instanceof BLinearConversion)
      {
         try
         {
            BStatusNumeric converted = new BStatusNumeric();
            ((BLinearConversion) conversion).convertDeviceToProxy(this, deviceValue, converted);
            // Fills a fresh BStatusNumeric, so the point's own values are untouched.
            return converted.getNumeric();
         }
         catch (RuntimeException e)
         {
            // On a conversion error the raw value is returned below.
            EnvironetLogging.coreTrace(this, "Conversion failed, range check uses the device value", e);
         }
      }
      return raw;
   }

   /**
    * A read that gave no usable value: the cause is kept and the point keeps its value with
    * fault status.
    */
   public void readFail(String cause)
   {
      // A null cause is stored as an empty string.
      setFaultCause(cause == null ? "" : cause);
      BControlPoint point = getParentPoint();
      // Reads the point's out slot; with no parent point nothing is delivered.
      BValue out = point == null ? null : point.get("out");
      if (out instanceof BStatusValue)
      {
         // Copies the current output and changes only its status to fault, so the point keeps its
         // last value.
         BStatusValue faulted = (BStatusValue) out.newCopy();
         faulted.setStatus(BStatus.fault);
         // Calls the base readOk directly, bypassing the range filter above and leaving the fault
         // cause just set.
         super.readOk(faulted);
      }
   }

   public void writeOk()
   {
      // Set only when it is non-empty, so a good write fires no needless property change.
      if (!getFaultCause().isEmpty())
      {
         setFaultCause("");
      }
   }

   public void writeFail(String cause)
   {
      setFaultCause(cause == null ? "" : cause);
      // The logged text is built from the raw cause, so a null cause shows as "null" here while
      // faultCause holds an empty string.
      EnvironetLogging.coreWarning(this, "SNMP write failed on " + getSlotPath() + ": " + cause);
   }
}
