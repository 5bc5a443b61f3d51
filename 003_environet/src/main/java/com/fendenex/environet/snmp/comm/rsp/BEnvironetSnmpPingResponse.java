package com.fendenex.environet.snmp.comm.rsp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wraps the SNMP reply to a ping. It pairs the reply with its request and, during discovery, turns
 * it into a discovered device.
 */
public class BEnvironetSnmpPingResponse
        extends BDdfResponse
        implements BIDdfDiscoverResponse, EnvironetSnmpResponse
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   @Override
   public Type getType() { return TYPE; }
   
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingResponse.class);
   
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * A BEnvironetSnmpPingResponse and its SnmpResponse
    * are, more or less, a wrapper for the reply to a ping.
    */
   public BEnvironetSnmpPingResponse()
   {
      // Leaves response null; only the frame constructor sets it.
      response = null;
   }
   
   public BEnvironetSnmpPingResponse(IDdfDataFrame   receiveFrame)
   {
      response = new SnmpResponse(receiveFrame);
   }


   ///////////////////////////////////////////////////////////////////////////
   //
   // BIDdfDiscoverResponse interface - convenient for discovery
   //
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Get the 1 or 0 discovery responses (1 if the received response indicates
    * that SnmpPing received anything).
    *
    * The discovered object is a copy of the device id, filled with the
    * sysDescr, sysObjectId and sysName values received.
    */
   public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context c)
   {
      int responseCount = response.getDataSize();
      // No values, or an empty first value, means nothing answered, so no device is reported.
      if (responseCount <= 0 || response.getData(0).length() <= 0)
         return new BIDdfDiscoveryObject[0];

      BValue discObj;      
      BDdfIdParams devId = getDeviceId();
      
      if (devId instanceof BEnvironetSnmpDeviceId)
      {
         // Filled in on a copy, so the device id of the request itself is left unchanged.
         BEnvironetSnmpDeviceId snmpDevId =
            (BEnvironetSnmpDeviceId)devId.newCopy();
         boolean status = this.response.isOk();
         
         // Values are positional: 0 is sysDescr, 1 sysObjectId and 2 sysName. Missing trailing
         // values leave those properties at their defaults, and a reply that is not ok leaves all
         // three.
         if (status &&  responseCount > 0)
         {
            snmpDevId.setSysDescr(response.getData(0));
         }
         if (status &&  responseCount > 1)
         {
            snmpDevId.setSysObjectId(response.getData(1));
         }
         if (status &&  responseCount > 2)
         {
            snmpDevId.setSysName(response.getData(2));
         }
         
         discObj = snmpDevId;
      } else
      {
         EnvironetLogging.coreWarning(this, 
                                      "WARNING:  devId is wrong type: " + devId.getClass().toString());
         // Other id types are reported as an unfilled copy.
         discObj = (BDdfIdParams)getDeviceId().newCopy();
      }
      
      return new BIDdfDiscoveryObject[] { (BIDdfDiscoveryObject)discObj };
   }


   /**
    * Defines how a particular request/response pair is matched up.
    */
   @Override
   public int getResponseId()
   {
      // The request id carried by the reply, used to pair it with the request that sent it.
      return response.getRequestId();
   }

   
   private SnmpResponse response = null;

}
