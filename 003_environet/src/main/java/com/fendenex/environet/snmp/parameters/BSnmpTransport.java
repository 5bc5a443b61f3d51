/*
 * Wraps the SNMP library's UDP or TCP choice as a Baja frozen enum so it can be a slot value,
 * converting in both directions.
 */
package com.fendenex.environet.snmp.parameters;

import com.fendenex.common.protocol.snmp.SnmpTransport;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Transport an SNMP session runs over, as a slot value. The tags are the lower-case names of
 * the SnmpTransport constants it converts to.
 */
public final class BSnmpTransport
   extends BFrozenEnum
{
   public static final int UDP = 0;
   public static final int TCP = 1;

   public static final BSnmpTransport udp = new BSnmpTransport(UDP, "udp");
   public static final BSnmpTransport tcp = new BSnmpTransport(TCP, "tcp");

   public static final BSnmpTransport DEFAULT = udp;

   /**
    * In ordinal order, since make(int) indexes it: make(1) gives tcp, make(5) gives udp.
    */
   private static final BSnmpTransport[] VALUES = { udp, tcp };

   private BSnmpTransport(int ordinal, String tag)
   {
      super(ordinal, tag);
   }

   /**
    * The constant with this ordinal; unknown ordinals give DEFAULT.
    */
   public static BSnmpTransport make(int ordinal)
   {
      return (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal] : DEFAULT;
   }

   /**
    * The slot value for a transport of the SNMP library; null gives DEFAULT.
    */
   public static BSnmpTransport make(SnmpTransport transport)
   {
      // Only TCP maps to tcp; any other constant the library defines also gives udp.
      return transport == SnmpTransport.TCP ? tcp : udp;
   }

   public SnmpTransport toSnmpTransport()
   {
      // Comparing by identity works because the private constructor allows only the two constants;
      // everything but tcp converts to UDP.
      return this == tcp ? SnmpTransport.TCP : SnmpTransport.UDP;
   }

   @Override
   public Type getType() { return TYPE; }
   /**
    * Registers the enum with Baja, so that BSnmpParameters.transport can hold it.
    */
   public static final Type TYPE = Sys.loadType(BSnmpTransport.class);
}
