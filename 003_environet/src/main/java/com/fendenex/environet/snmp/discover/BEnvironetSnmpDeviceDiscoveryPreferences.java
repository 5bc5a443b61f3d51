/*
 * Holds the settings a DDF auto discovery of SNMP devices reads; this class only stores them as
 * Baja properties with generated accessors and does no work of its own. The range endpoints are
 * kept as raw text. An empty endpoint stays empty here and is resolved against the station's
 * network by the code that runs the sweep. The two parameter properties hold whole objects whose
 * own slots carry the per-address SNMP settings and the ping OIDs.
 */
package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Settings of an SNMP device discovery: the address range to sweep (by default .1 to .254 of the
 * station's own network), the SNMP settings each address is tried with, the OIDs of the ping and
 * how long and how many pings may run at once.
 */
public class BEnvironetSnmpDeviceDiscoveryPreferences
   extends BDdfAutoDiscoveryPreferences
{
   /*-
   class BEnvironetSnmpDeviceDiscoveryPreferences
   {
      properties
      {
         firstAddress : String
            default {[""]}
         lastAddress : String
            default {[""]}
         discoveryParameters : BEnvironetSnmpDeviceId
            default {[new BEnvironetSnmpDeviceId()]}
         pingParameters : BEnvironetSnmpPingParams
            default {[new BEnvironetSnmpPingParams()]}
         timeout : BRelTime
            default {[BRelTime.makeSeconds(2)]}
         retryCount : int
            default {[0]}
         maxParallelPings : int
            default {[16]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "firstAddress"

   /**
    * First address to try; empty for .1 of the station's network.
    */
   public static final Property firstAddress = newProperty(0, "", null);

   /**
    * Returns the stored text unchanged and possibly empty; no trimming or address check happens
    * here.
    */
   public String getFirstAddress() { return getString(firstAddress); }

   public void setFirstAddress(String v) { setString(firstAddress, v, null); }

   //endregion Property "firstAddress"

   //region Property "lastAddress"

   /**
    * Last address to try (same network as the first; only the last octet steps); empty for .254.
    */
   public static final Property lastAddress = newProperty(0, "", null);

   /**
    * Raw text as stored; the check that it lies on the first address's network is not made here.
    */
   public String getLastAddress() { return getString(lastAddress); }

   public void setLastAddress(String v) { setString(lastAddress, v, null); }

   //endregion Property "lastAddress"

   //region Property "discoveryParameters"

   /**
    * Port, transport, version, community and v3 user every address is tried with; its address is
    * not used.
    */
   public static final Property discoveryParameters = newProperty(0, new BEnvironetSnmpDeviceId(), null);

   /**
    * Returns the child object held in the slot, so changing its slots changes these preferences.
    */
   public BEnvironetSnmpDeviceId getDiscoveryParameters() { return (BEnvironetSnmpDeviceId) get(discoveryParameters); }

   public void setDiscoveryParameters(BEnvironetSnmpDeviceId v) { set(discoveryParameters, v, null); }

   //endregion Property "discoveryParameters"

   //region Property "pingParameters"

   public static final Property pingParameters = newProperty(0, new BEnvironetSnmpPingParams(), null);

   public BEnvironetSnmpPingParams getPingParameters() { return (BEnvironetSnmpPingParams) get(pingParameters); }

   public void setPingParameters(BEnvironetSnmpPingParams v) { set(pingParameters, v, null); }

   //endregion Property "pingParameters"

   //region Property "timeout"

   public static final Property timeout = newProperty(0, BRelTime.makeSeconds(2), null);

   public BRelTime getTimeout() { return (BRelTime) get(timeout); }

   public void setTimeout(BRelTime v) { set(timeout, v, null); }

   //endregion Property "timeout"

   //region Property "retryCount"

   public static final Property retryCount = newProperty(0, 0, null);

   /**
    * Not range-checked here, so a negative count is stored as given.
    */
   public int getRetryCount() { return getInt(retryCount); }

   public void setRetryCount(int v) { setInt(retryCount, v, null); }

   //endregion Property "retryCount"

   //region Property "maxParallelPings"

   public static final Property maxParallelPings = newProperty(0, 16, null);

   /**
    * Not bounded here: zero or a negative number is stored unchanged, and what the sweep makes of
    * it is up to the code that reads it.
    */
   public int getMaxParallelPings() { return getInt(maxParallelPings); }

   public void setMaxParallelPings(int v) { setInt(maxParallelPings, v, null); }

   //endregion Property "maxParallelPings"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   /**
    * Registers the class with the Baja type system; getType returns this TYPE so the station sees
    * these properties on top of the inherited DDF preferences.
    */
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpDeviceDiscoveryPreferences.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
