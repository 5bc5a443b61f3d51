package com.fendenex.environet.snmp.comm.rsp;

import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.identify.BDdfIdParams;

/**
 * A response of the Environet SNMP driver. It wraps one SnmpResponse frame; its response id is
 * the request id that frame carries, which is how the transaction manager pairs it with the
 * request that was sent.
 */
public interface EnvironetSnmpResponse
   extends BIDdfResponse
{
   /**
    * The id of the device the answering request was sent to.
    */
   public BDdfIdParams getDeviceId();

   /**
    * The request id carried by the received frame.
    */
   public int getResponseId();
}
