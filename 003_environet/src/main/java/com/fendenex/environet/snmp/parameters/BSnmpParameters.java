/*
 * Stores one SNMP endpoint as a Baja struct and converts it for the SNMP library. Its properties
 * are edited in the station, and makeTrap builds a ready trap target. toSnmpConfig copies the
 * values into a new SnmpConfig on each call. It maps the transport through BSnmpTransport, the
 * version number through SnmpVersion.lookup and the v3 user through
 * BSnmpV3Parameters.toSnmpV3Config.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.svc.SnmpConfig;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Where and how to reach an SNMP agent or trap receiver: address, port, transport, version,
 * community, v3 user and timeout. toSnmpConfig turns it into the configuration the SNMP library
 * (SnmpServiceManager) opens a session with.
 */
public class BSnmpParameters
   extends BStruct
{
   /*-
   class BSnmpParameters
   {
      properties
      {
         ipAddress : String
            default {[""]}
         port : int
            default {[161]}
         transport : BSnmpTransport
            default {[BSnmpTransport.DEFAULT]}
         snmpVersion : int
            default {[1]}
         community : String
            default {["public"]}
         timeout : BRelTime
            default {[BRelTime.make(SnmpConfig.DEFAULT_TIME_OUT)]}
         v3Params : BSnmpV3Parameters
            default {[new BSnmpV3Parameters()]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "ipAddress"

   public static final Property ipAddress = newProperty(0, "", null);

   /**
    * Stored as plain text; toSnmpConfig does not copy it, so the address reaches the library by
    * some other route than that config.
    */
   public String getIpAddress() { return getString(ipAddress); }

   public void setIpAddress(String v) { setString(ipAddress, v, null); }

   //endregion Property "ipAddress"

   //region Property "port"

   public static final Property port = newProperty(0, SnmpConfig.SNMP_DEFAULT_PORT, null);

   /**
    * Not range-checked here; toSnmpConfig boxes it as given.
    */
   public int getPort() { return getInt(port); }

   public void setPort(int v) { setInt(port, v, null); }

   //endregion Property "port"

   //region Property "transport"

   public static final Property transport = newProperty(0, BSnmpTransport.DEFAULT, null);

   public BSnmpTransport getTransport() { return (BSnmpTransport) get(transport); }

   public void setTransport(BSnmpTransport v) { set(transport, v, null); }

   //endregion Property "transport"

   //region Property "snmpVersion"

   /**
    * 1, 2 (for 2c) or 3.
    */
   public static final Property snmpVersion = newProperty(0, 1, null);

   /**
    * Stored as a plain int; toSnmpConfig maps it through SnmpVersion.lookup, where 1, 2 and 3 are
    * the expected values.
    */
   public int getSnmpVersion() { return getInt(snmpVersion); }

   public void setSnmpVersion(int v) { setInt(snmpVersion, v, null); }

   //endregion Property "snmpVersion"

   //region Property "community"

   /**
    * Used for both reading and writing with versions 1 and 2c.
    */
   public static final Property community = newProperty(0, "public", null);

   public String getCommunity() { return getString(community); }

   public void setCommunity(String v) { setString(community, v, null); }

   //endregion Property "community"

   //region Property "timeout"

   public static final Property timeout = newProperty(0, BRelTime.make(SnmpConfig.DEFAULT_TIME_OUT), null);

   /**
    * May hold zero; toSnmpConfig then substitutes the library default.
    */
   public BRelTime getTimeout() { return (BRelTime) get(timeout); }

   public void setTimeout(BRelTime v) { set(timeout, v, null); }

   //endregion Property "timeout"

   //region Property "v3Params"

   public static final Property v3Params = newProperty(0, new BSnmpV3Parameters(), null);

   /**
    * Read only when the version is 3; for versions 1 and 2c these settings are kept but not passed
    * on.
    */
   public BSnmpV3Parameters getV3Params() { return (BSnmpV3Parameters) get(v3Params); }

   public void setV3Params(BSnmpV3Parameters v) { set(v3Params, v, null); }

   //endregion Property "v3Params"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpParameters.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Parameters of a trap target: the given address on the trap port 162, SNMP version 2c, so
    * that the default notification type (an SNMPv2 trap) can be sent to it.
    */
   public static BSnmpParameters makeTrap(String ipAddress)
   {
      BSnmpParameters params = new BSnmpParameters();
      // The address is stored as given; port and version are set next, while transport, community,
      // timeout and v3 user keep their defaults (udp and "public").
      params.setIpAddress(ipAddress);
      params.setPort(SnmpConfig.SNMP_DEFAULT_TRAP_PORT);
      // Takes the number from the V2C constant rather than a literal, so it is the value
      // SnmpVersion.lookup maps back in toSnmpConfig.
      params.setSnmpVersion(SnmpVersion.V2C.getVersion());
      return params;
   }

   /**
    * The configuration for SnmpServiceManager.make. The community serves as read and write
    * community; the v3 settings are included only for version 3. An unknown version number is
    * left null, so the SNMP library rejects it rather than guessing. A zero or negative timeout
    * gives the library's default.
    */
   public SnmpConfig toSnmpConfig()
   {
      SnmpConfig config = new SnmpConfig();
      config.setPort(Integer.valueOf(getPort()));
      config.setTransport(getTransport().toSnmpTransport());
      // The same version object is used both for the config and for the v3 check below.
      SnmpVersion version = SnmpVersion.lookup(getSnmpVersion());
      config.setSnmpVersion(version);
      config.setReadCommunity(getCommunity());
      config.setWriteCommunity(getCommunity());
      // A null timeout is read as 0 and so also falls back to the default; e.g. 5 seconds gives
      // 5000, while 0 gives SnmpConfig.DEFAULT_TIME_OUT.
      long millis = getTimeout() == null ? 0L : getTimeout().getMillis();
      config.setTimeout(Long.valueOf(millis > 0 ? millis : SnmpConfig.DEFAULT_TIME_OUT));
      // Both conditions must hold: a version 3 config with null v3Params is returned without v3
      // settings.
      if (version == SnmpVersion.V3 && getV3Params() != null)
      {
         config.setSnmpV3Parameters(getV3Params().toSnmpV3Config());
      }
      return config;
   }
}
