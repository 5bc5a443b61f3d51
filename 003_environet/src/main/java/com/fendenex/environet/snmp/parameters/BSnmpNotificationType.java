/*
 * Defines the notification kinds as a Baja frozen enum with fixed ordinals and three shared
 * constants. Its lookups by ordinal or tag never fail; anything unknown falls back to trap.
 */
package com.fendenex.environet.snmp.parameters;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Kind of SNMP notification an alarm recipient sends: an SNMPv1 trap, an SNMPv2 trap, or an
 * inform (an SNMPv2 trap the receiver must acknowledge). v1Trap needs an SNMP version 1 target;
 * trap and inform need version 2c or 3.
 */
public final class BSnmpNotificationType
   extends BFrozenEnum
{
   public static final int V1_TRAP = 0;
   public static final int TRAP = 1;
   public static final int INFORM = 2;

   public static final BSnmpNotificationType v1Trap = new BSnmpNotificationType(V1_TRAP, "v1Trap");
   public static final BSnmpNotificationType trap = new BSnmpNotificationType(TRAP, "trap");
   public static final BSnmpNotificationType inform = new BSnmpNotificationType(INFORM, "inform");

   /**
    * An SNMPv2 trap, matching the version 2c target of BSnmpParameters.makeTrap.
    */
   public static final BSnmpNotificationType DEFAULT = trap;

   /**
    * Kept in ordinal order, since make(int) indexes it; e.g. make(2) gives inform and make(3)
    * gives trap.
    */
   private static final BSnmpNotificationType[] VALUES = { v1Trap, trap, inform };

   /**
    * Private, so only these three instances exist.
    */
   private BSnmpNotificationType(int ordinal, String tag)
   {
      super(ordinal, tag);
   }

   /**
    * The constant with this ordinal; unknown ordinals give DEFAULT.
    */
   public static BSnmpNotificationType make(int ordinal)
   {
      return (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal] : DEFAULT;
   }

   /**
    * The constant with this tag, ignoring case; unknown or null tags give DEFAULT.
    */
   public static BSnmpNotificationType make(String tag)
   {
      for (BSnmpNotificationType value : VALUES)
      {
         // Trimmed and compared ignoring case, so "INFORM" gives inform; null is compared as an
         // empty string and so falls to DEFAULT.
         if (value.getTag().equalsIgnoreCase(tag == null ? "" : tag.trim()))
         {
            return value;
         }
      }
      return DEFAULT;
   }

   /**
    * TYPE registers the enum with Baja so it can be stored as a property value.
    */
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpNotificationType.class);
}
