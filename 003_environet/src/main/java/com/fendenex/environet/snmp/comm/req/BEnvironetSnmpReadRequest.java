/*
 * Builds an SNMP read request whose sources are proxy extensions, and then distributes the answer
 * back to them. The OIDs to read come from either the read parameters or, for a table read, each
 * source's own point id. toByteArray traces those OIDs, and processReceive wraps a single answer
 * frame. deliver splits a multi-value answer, so each proxy gets its own value. Each value is
 * rewrapped and parsed by BEnvironetSnmpReadResponse for that proxy's point. setReadableSource
 * must be called before the OIDs are read or deliver is called, because both depend on the source
 * array.
 */
package com.fendenex.environet.snmp.comm.req;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpReadResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.req.BIDdfReadRequest;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;

import java.util.ArrayList;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Reads values from an SNMP device. Its deviceId child is a copy of the device's id, so the
 * communication layer finds the request (and through its readable sources the device) as that
 * id's parent. With one readable source it reads the OID of its read parameters; with several
 * (a get table) it reads each source's OID in one request, and deliver() hands each source its
 * own value.
 */
public class BEnvironetSnmpReadRequest
   extends BComponent
   implements BIDdfReadRequest, BIDdfDiscoverRequest
{
   /*-
   class BEnvironetSnmpReadRequest
   {
      properties
      {
         deviceId : BDdfIdParams
            default {[new BEnvironetSnmpDeviceId()]}
         readParameters : BDdfIdParams
            default {[new BEnvironetSnmpReadParams()]}
         responseTimeout : BRelTime
            default {[BRelTime.makeSeconds(3)]}
         retryCount : int
            default {[0]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "deviceId"

   public static final Property deviceId = newProperty(0, new BEnvironetSnmpDeviceId(), null);

   @Override
   public BDdfIdParams getDeviceId() { return (BDdfIdParams) get(deviceId); }

   public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

   //endregion Property "deviceId"

   //region Property "readParameters"

   public static final Property readParameters = newProperty(0, new BEnvironetSnmpReadParams(), null);

   public BDdfIdParams getReadParameters() { return (BDdfIdParams) get(readParameters); }

   public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }

   //endregion Property "readParameters"

   //region Property "responseTimeout"

   public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(3), null);

   @Override
   public BRelTime getResponseTimeout() { return (BRelTime) get(responseTimeout); }

   public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

   //endregion Property "responseTimeout"

   //region Property "retryCount"

   /**
    * How many times a request that timed out is sent again.
    */
   public static final Property retryCount = newProperty(0, 0, null);

   public int getRetryCount() { return getInt(retryCount); }

   public void setRetryCount(int v) { setInt(retryCount, v, null); }

   //endregion Property "retryCount"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadRequest.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   private IDdfReadable[] readableSource = new IDdfReadable[0];
   /**
    * Set through setDiscoverer when the request is used during discovery; otherwise null.
    */
   private IDdfDiscoverer discoverer = null;

   public BEnvironetSnmpReadRequest()
   {
   }

   /**
    * A request to the device with this id for the object of these parameters. Both are copied
    * when they already sit in another component, so the request owns its own.
    */
   public BEnvironetSnmpReadRequest(BDdfIdParams deviceId, BDdfIdParams readParams)
   {
      // A null argument leaves the default property value in place, rather than clearing it.
      if (deviceId != null)
      {
         setDeviceId(ownCopy(deviceId));
      }
      if (readParams != null)
      {
         setReadParameters(ownCopy(readParams));
      }
   }

   public BEnvironetSnmpReadRequest(BDdfIdParams deviceId, BDdfIdParams readParams, BRelTime timeout, int retries)
   {
      this(deviceId, readParams);
      if (timeout != null)
      {
         setResponseTimeout(timeout);
      }
      // A negative retry count is stored as 0, e.g. -2 becomes 0.
      setRetryCount(Math.max(0, retries));
   }

   /**
    * A BComplex already held by another component is copied, because one value cannot sit in two
    * parents. A parentless value or a simple value is used as it is.
    */
   @SuppressWarnings("unchecked")
   static <T extends BValue> T ownCopy(T value)
   {
      if (value instanceof BComplex && ((BComplex) value).getParent() != null)
      {
         return (T) value.newCopy();
      }
      return value;
   }

   ///////////////////////////////////////////////////////////////////////////
   // BIDdfReadRequest
   ///////////////////////////////////////////////////////////////////////////

   public IDdfReadable[] getReadableSource()
   {
      return readableSource;
   }

   @Override
   public void setReadableSource(IDdfReadable[] source)
   {
      // Clones the array so the caller's later changes to its own array do not change the request;
      // the sources themselves are shared, not copied. Null becomes an empty array, which means a
      // single read of the request's own parameters.
      readableSource = source == null ? new IDdfReadable[0] : source.clone();
   }

   @Override
   public int getRemainingRetryCount()
   {
      // Returns the configured count as is; this method does not count retries down.
      return getRetryCount();
   }

   /**
    * The OIDs read, separated by single blanks, as the request's payload for tracing.
    */
   @Override
   public byte[] toByteArray()
   {
      // Uses the platform default charset; OIDs are plain ASCII digits and dots, so it makes no
      // difference here.
      return String.join(" ", getObjectIdentifiers()).getBytes();
   }

   /**
    * The response to a single read: the frame's first value for the read parameters' object.
    */
   @Override
   public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
   {
      // A frame shorter than 2 is rejected as empty before any parsing is tried.
      if (frame == null || frame.getFrameSize() < 2)
      {
         throw new DdfResponseException("Empty SNMP read response frame");
      }
      return new BEnvironetSnmpReadResponse(frame, getSnmpReadParams());
   }

   ///////////////////////////////////////////////////////////////////////////
   // BIDdfDiscoverRequest
   ///////////////////////////////////////////////////////////////////////////

   @Override
   public IDdfDiscoverer getDiscoverer()
   {
      return discoverer;
   }

   @Override
   public void setDiscoverer(IDdfDiscoverer discoverer)
   {
      this.discoverer = discoverer;
   }

   ///////////////////////////////////////////////////////////////////////////
   // What to read
   ///////////////////////////////////////////////////////////////////////////

   /**
    * The read parameters; a parameters object of another type reads nothing (empty OID).
    */
   public BEnvironetSnmpReadParams getSnmpReadParams()
   {
      BDdfIdParams params = getReadParameters();
      // The fallback is a new object each call, so settings made on it are not kept.
      return (params instanceof BEnvironetSnmpReadParams) ? (BEnvironetSnmpReadParams) params : new BEnvironetSnmpReadParams();
   }

   /**
    * The device id when it is an SNMP device id, else null.
    */
   public BEnvironetSnmpDeviceId getSnmpDeviceId()
   {
      BDdfIdParams id = getDeviceId();
      return (id instanceof BEnvironetSnmpDeviceId) ? (BEnvironetSnmpDeviceId) id : null;
   }

   /**
    * True when several sources are read together, each with its own OID.
    */
   public boolean isTableRead()
   {
      // Zero or one source is a single read of the read parameters' OID; only two or more sources
      // make a table read.
      return readableSource.length > 1;
   }

   /**
    * The OIDs to read: one per source for a table read, else the read parameters' OID.
    */
   public List<String> getObjectIdentifiers()
   {
      List<String> oids = new ArrayList<>();
      if (isTableRead())
      {
         for (IDdfReadable source : readableSource)
         {
            // A source with no proxy point id falls back to the request's own OID, so the list
            // still has exactly one entry per source.
            oids.add(getReadParams(source).getObjectIdentifier().trim());
         }
      }
      else
      {
         oids.add(getSnmpReadParams().getObjectIdentifier().trim());
      }
      return oids;
   }

   /**
    * The read parameters of a source: a proxy's point id, else this request's parameters.
    */
   private BEnvironetSnmpReadParams getReadParams(IDdfReadable source)
   {
      if (source instanceof BEnvironetSnmpProxyExt)
      {
         BEnvironetSnmpReadParams params = ((BEnvironetSnmpProxyExt) source).getSnmpPointId();
         if (params != null)
         {
            return params;
         }
      }
      return getSnmpReadParams();
   }

   /**
    * Whether values are asked for in numeric form: yes unless the value goes to a string point,
    * whose value keeps the text the agent gives (e.g. time ticks as a duration). Without a point
    * the data type decides.
    */
   public boolean isNumericRead()
   {
      // The first proxy that has a parent point decides for the whole request; later sources are
      // not checked.
      for (IDdfReadable source : readableSource)
      {
         if (source instanceof BEnvironetSnmpProxyExt)
         {
            BControlPoint point = ((BEnvironetSnmpProxyExt) source).getParentPoint();
            if (point != null)
            {
               return !(point instanceof BStringPoint);
            }
         }
      }
      // With no sources, or none attached to a point, the configured data type decides.
      return getSnmpReadParams().getDataType().isNumeric();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Delivery
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Hands the result of this request to its SNMP proxy sources. A failed request faults every
    * source with the status text. A successful one gives source i the i-th value, parsed for its
    * point by BEnvironetSnmpReadResponse; for a table read a count that does not match the
    * sources faults them all, as the values cannot be paired safely.
    */
   public void deliver(SnmpResponse response)
   {
      if (response == null)
      {
         return;
      }
      // For a single read, any value count is accepted and the first value is used. For a table
      // read with 3 sources and 2 values, countOk is false and all three sources fail.
      boolean countOk = !isTableRead() || response.getDataSize() == readableSource.length;
      for (int i = 0; i < readableSource.length; i++)
      {
         // Sources that are not SNMP proxies are skipped. The loop index still counts them, so
         // value i stays paired with source i.
         if (!(readableSource[i] instanceof BEnvironetSnmpProxyExt))
         {
            continue;
         }
         BEnvironetSnmpProxyExt proxy = (BEnvironetSnmpProxyExt) readableSource[i];
         if (!response.isOk())
         {
            // On a failed response, the first data entry is treated as the error text and appended
            // to the status fault string.
            String message = response.getData(0);
            proxy.readFail(EnvironetSnmpUtil.faultString(response.getReceiveStatus())
                           + (message == null || message.isEmpty() ? "" : ": " + message));
            continue;
         }
         if (!countOk)
         {
            // The message reports both counts, e.g. "2 values for 3 OIDs".
            proxy.readFail(EnvironetSnmpUtil.faultString('6') + ": " + response.getDataSize()
                           + " values for " + readableSource.length + " OIDs");
            continue;
         }
         // For a table read, value i goes to source i; for a single read, every proxy source gets
         // the first value.
         String value = isTableRead() ? response.getData(i) : response.getData(0);
         deliverValue(proxy, response.getRequestId(), value);
      }
   }

   private void deliverValue(BEnvironetSnmpProxyExt proxy, int requestId, String value)
   {
      // Each value is rewrapped as a one-value response with the same request id, so it can be
      // parsed alone with the proxy's own read parameters. A null value becomes an empty string.
      SnmpResponse single = new SnmpResponse('1', requestId, value == null ? "" : value);
      BStatusValue statusValue;
      try
      {
         BEnvironetSnmpReadResponse readResponse =
            new BEnvironetSnmpReadResponse(EnvironetSnmpUtil.toDataFrame(single), getReadParams(proxy));
         // Parsing depends on the proxy's point type, which is why one response object is made per
         // proxy.
         statusValue = readResponse.parseReadValue(proxy);
      }
      catch (RuntimeException e)
      {
         // e.g. an empty value for a boolean or enum point, or an enum value that is no integer
         EnvironetLogging.coreTrace(this, "Cannot parse value '" + value + "' for " + proxy.getSlotPath(), e);
         // The point's fault text names the exception class and message, so the cause is visible
         // without the trace log.
         proxy.readFail("Cannot use value '" + value + "': " + e.getClass().getSimpleName()
                        + (e.getMessage() == null ? "" : " " + e.getMessage()));
         return;
      }
      // A null parse result is also a failure, so every proxy source ends with either readOk or
      // readFail.
      if (statusValue != null)
      {
         proxy.readOk(statusValue);
      }
      else
      {
         proxy.readFail("No value received");
      }
   }
}
