/*
 * Ping request for a device in the driver framework that also serves as a discovery request. The
 * outgoing bytes are the ping OIDs joined by spaces. The OIDs come from the ping parameters when
 * those are BEnvironetSnmpPingParams, and from the default list otherwise. A received frame is
 * traced when trace logging is on and then handed to BEnvironetSnmpPingResponse. The discoverer is
 * kept in a plain field set by setDiscoverer, and the discovery parameters live in a property
 * whose default is a new BEnvironetSnmpDeviceId; the constructors pass their arguments to the
 * superclass and only add trace output.
 */
package com.fendenex.environet.snmp.comm.req;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.rsp.BEnvironetSnmpPingResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import java.util.List;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpPingRequest extends BDdfPingRequest implements BIDdfDiscoverRequest
{
   /**
    * Flags 0 and no facets; setDiscoverParameters replaces the default device id instance.
    */
   public static final Property discoverParameters = newProperty(0, new BEnvironetSnmpDeviceId(), null);

   public BDdfIdParams getDiscoverParameters() { return (BDdfIdParams)get(discoverParameters); }
   public void setDiscoverParameters(BDdfIdParams v) { set(discoverParameters, v, null); }

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingRequest.class);

   @Override
   public BIDdfResponse processReceive(IDdfDataFrame receiveFrame) throws DdfResponseException
   {
      // The ip lookup and the byte dump are built only when trace is enabled, so ordinary receives
      // skip that work. Parameters of another type are logged as "<unknown>".
      if (EnvironetLogging.isTraceEnabled())
      {
         BDdfIdParams params = getDiscoverParameters();
         String ip = "<unknown>";
         if (params instanceof BEnvironetSnmpDeviceId)
         {
            ip = ((BEnvironetSnmpDeviceId)params).getIpAddress();
         }

         EnvironetLogging.coreTrace(this,"processReceive(): ip="+ip+"  size="+receiveFrame.getFrameSize()+"  contents="+EnvironetLogging.dumpBytes(receiveFrame.getFrameBytes(),receiveFrame.getFrameSize()));
      }
      return new BEnvironetSnmpPingResponse(receiveFrame);
   }

   @Override
   public byte[] toByteArray()
   {
      // getBytes encodes the joined text with the platform default charset.
      String oids = StringUtils.join(getPingOids(), " ", false);
      return oids.getBytes();
   }

   /**
    * Null until setDiscoverer is called; no constructor sets it.
    */
   private   IDdfDiscoverer discoverer  = null;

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

   /**
    * Does nothing beyond tracing, so the superclass default state applies.
    */
   public BEnvironetSnmpPingRequest()
   {
      EnvironetLogging.coreTrace(this,"constructor");
   }

   public BEnvironetSnmpPingRequest(BDdfDevice ddfDevice)
   {
      super(ddfDevice);

      // The ip is looked up only when the device has an id and trace is enabled.
      if ((ddfDevice != null) && (ddfDevice.getDeviceId() != null))
      {
         if (EnvironetLogging.isTraceEnabled())
         {
            String ip = "<unknown>";

            BDdfIdParams deviceParams = ddfDevice.getDeviceId();

            if (deviceParams instanceof BEnvironetSnmpDeviceId)
            {
               ip = ((BEnvironetSnmpDeviceId)deviceParams).getIpAddress();
            }

            EnvironetLogging.coreTrace(this,"constructor: ddfDevice="+ddfDevice+"(ip="+ip);
         }
      }
      else
      {
         EnvironetLogging.coreTrace(this,"constructor: ddfDevice="+ddfDevice);
      }

      EnvironetLogging.coreTrace(this,"constructor: ddfDevice="+ddfDevice);
   }

   /**
    * Returns "<unknown>" for any id that is not a BEnvironetSnmpDeviceId, null included, since
    * instanceof is false for null.
    */
   private String getIpAddress(BDdfIdParams deviceId)
   {
      String ip = "<unknown>";
      if (deviceId instanceof BEnvironetSnmpDeviceId)
      {
         ip = ((BEnvironetSnmpDeviceId)deviceId).getIpAddress();
      }
      return  ip;
   }

   public BEnvironetSnmpPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfDevice ddfDevice)
   {
      super(responseTimeout,maxRetryCount,ddfDevice);
      EnvironetLogging.coreTrace(this,"constructor:   responseTimeout="+responseTimeout+"  maxRetryCount="+maxRetryCount+"  ddfDevice="+ddfDevice);
   }

   public BEnvironetSnmpPingRequest(BDdfIdParams deviceId, BIDdfPingParams pingParams)
   {
      super(deviceId,pingParams);
      EnvironetLogging.coreTrace(this,"constructor:   deviceId="+deviceId+"(ip="+getIpAddress(deviceId)+"  pingParams="+pingParams);
   }

   public BEnvironetSnmpPingRequest(BRelTime responseTimeout, int maxRetryCount, BDdfIdParams deviceId, BIDdfPingParams pingParams)
   {
      super(responseTimeout,maxRetryCount,deviceId,pingParams);
      EnvironetLogging.coreTrace(this,"constructor:   responseTimeout="+responseTimeout+"  maxRetryCount="+maxRetryCount+"  deviceId="+deviceId+"(ip="+getIpAddress(deviceId)+"  pingParams="+pingParams);
   }

   /**
    * Ping parameters of any other type, or none at all, fall back to the default OID list.
    */
   public List<String> getPingOids()
   {
      List<String>  pingOids = null;

      BDdfIdParams params = getPingParameters();
      if (params instanceof BEnvironetSnmpPingParams)
      {
         pingOids = ((BEnvironetSnmpPingParams)params).getPingOidList();
      }
      else
      {
         pingOids = BEnvironetSnmpPingParams.getDefaultPingOidList();
      }

      return pingOids;
   }

}
