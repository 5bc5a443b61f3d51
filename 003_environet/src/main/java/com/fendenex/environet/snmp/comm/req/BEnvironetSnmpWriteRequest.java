/*
 * Builds one SNMP SET carrying, for each writable proxy source, its point id OID and current write
 * value. toByteArray traces the pairs as "oid=value". processReceive wraps the answer frame using
 * the first source's read parameters. deliver then gives the same outcome to every source. The
 * source array and the OID list line up by index, and the tracing and delivery depend on that.
 */
package com.fendenex.environet.snmp.comm.req;

import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpReadResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Writes the write value of SNMP proxy points to their device: one SET with the point id OID and
 * value of each writable source. Like the read request it owns a copy of the device id, through
 * which the communication layer finds the request and its sources' device.
 */
public class BEnvironetSnmpWriteRequest
   extends BComponent
   implements BIDdfRequest
{
   /*-
   class BEnvironetSnmpWriteRequest
   {
      properties
      {
         deviceId : BDdfIdParams
            default {[new BEnvironetSnmpDeviceId()]}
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

   public BDdfIdParams getDeviceId() { return (BDdfIdParams) get(deviceId); }

   public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

   //endregion Property "deviceId"

   //region Property "responseTimeout"

   public static final Property responseTimeout = newProperty(0, BRelTime.makeSeconds(3), null);

   @Override
   public BRelTime getResponseTimeout() { return (BRelTime) get(responseTimeout); }

   public void setResponseTimeout(BRelTime v) { set(responseTimeout, v, null); }

   //endregion Property "responseTimeout"

   //region Property "retryCount"

   /**
    * Kept for the transaction bookkeeping; a SET is not repeated, as it may have been applied.
    */
   public static final Property retryCount = newProperty(0, 0, null);

   public int getRetryCount() { return getInt(retryCount); }

   public void setRetryCount(int v) { setInt(retryCount, v, null); }

   //endregion Property "retryCount"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpWriteRequest.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   private BEnvironetSnmpProxyExt[] writableSource = new BEnvironetSnmpProxyExt[0];

   public BEnvironetSnmpWriteRequest()
   {
   }

   /**
    * A write of the sources' write values to the device with this id (copied when it already
    * sits in another component).
    */
   public BEnvironetSnmpWriteRequest(BDdfIdParams deviceId, BEnvironetSnmpProxyExt[] sources, BRelTime timeout)
   {
      // Shares the read request's rule: a device id that already has a parent is copied first.
      if (deviceId != null)
      {
         setDeviceId(BEnvironetSnmpReadRequest.ownCopy(deviceId));
      }
      // Cloned for the same reason as in the read request: the array is copied, but the proxies
      // inside it are shared.
      setWritableSource(sources);
      if (timeout != null)
      {
         setResponseTimeout(timeout);
      }
   }

   public BEnvironetSnmpProxyExt[] getWritableSource()
   {
      return writableSource;
   }

   public void setWritableSource(BEnvironetSnmpProxyExt[] sources)
   {
      writableSource = sources == null ? new BEnvironetSnmpProxyExt[0] : sources.clone();
   }

   public BEnvironetSnmpDeviceId getSnmpDeviceId()
   {
      BDdfIdParams id = getDeviceId();
      return (id instanceof BEnvironetSnmpDeviceId) ? (BEnvironetSnmpDeviceId) id : null;
   }

   /**
    * The OID of each source, in source order.
    */
   public List<String> getObjectIdentifiers()
   {
      List<String> oids = new ArrayList<>();
      for (BEnvironetSnmpProxyExt source : writableSource)
      {
         // A source without a point id gets an empty OID rather than being dropped, so index i
         // still matches writableSource[i].
         BEnvironetSnmpReadParams params = source.getSnmpPointId();
         oids.add(params == null ? "" : params.getObjectIdentifier().trim());
      }
      return oids;
   }

   @Override
   public int getRemainingRetryCount()
   {
      // This is the configured count, 0 by default; it is not counted down here.
      return getRetryCount();
   }

   /**
    * "oid=value" of each source, separated by blanks, for tracing.
    */
   @Override
   public byte[] toByteArray()
   {
      StringBuilder sb = new StringBuilder();
      List<String> oids = getObjectIdentifiers();
      for (int i = 0; i < writableSource.length; i++)
      {
         // The i-th OID is paired with the i-th write value, e.g. "1.2.3=5 1.2.4=on" for two
         // sources.
         sb.append(i == 0 ? "" : " ").append(oids.get(i)).append('=').append(writableSource[i].getWriteValue());
      }
      return sb.toString().getBytes();
   }

   /**
    * The answer to a write carries only its status; it is wrapped like a read answer for the
    * first source's object.
    */
   @Override
   public BIDdfResponse processReceive(IDdfDataFrame frame) throws DdfResponseException
   {
      if (frame == null || frame.getFrameSize() < 2)
      {
         throw new DdfResponseException("Empty SNMP write response frame");
      }
      // Only the first source's parameters are used for the wrapper. With no sources, or a first
      // source without a point id, empty default parameters are used.
      BEnvironetSnmpReadParams params = writableSource.length > 0 ? writableSource[0].getSnmpPointId() : null;
      return new BEnvironetSnmpReadResponse(frame, params == null ? new BEnvironetSnmpReadParams() : params);
   }

   /**
    * Tells each source how its write went: ok clears its fault cause, anything else sets it.
    */
   public void deliver(SnmpResponse response)
   {
      if (response == null)
      {
         return;
      }
      // One answer covers the whole SET, so every source gets the same success or the same fault.
      for (BEnvironetSnmpProxyExt source : writableSource)
      {
         if (response.isOk())
         {
            source.writeOk();
         }
         else
         {
            // As in the read request, the first data entry of a failed response is treated as the
            // error text.
            String message = response.getData(0);
            source.writeFail(EnvironetSnmpUtil.faultString(response.getReceiveStatus())
                             + (message == null || message.isEmpty() ? "" : ": " + message));
         }
      }
   }
}
