/*
 * Defines the SMI data types as a Baja frozen enum. Each type has an int ordinal for switch
 * statements and one shared constant. The lookups by ordinal or by tag fall back to integer
 * instead of failing. isNumeric splits the ten types into the numeric and string groups that
 * decide which point types discovery offers.
 */
package com.fendenex.environet.snmp.parameters;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SMI type of the value behind an OID. The ordinals are the ones CommunicationInterface switches
 * on to build the value of a write (and the order of the web application's SnmpDataType): 1
 * counter32, 2 counter64, 3 gauge32, 4 integer, 8 timeTicks and 9 uInteger32 are numeric; 0
 * bitString, 5 ipAddress, 6 objectIdentifier and 7 octetString are strings.
 */
public final class BSnmpDataType
   extends BFrozenEnum
{
   public static final int BIT_STRING = 0;
   public static final int COUNTER32 = 1;
   public static final int COUNTER64 = 2;
   public static final int GAUGE32 = 3;
   public static final int INTEGER = 4;
   public static final int IP_ADDRESS = 5;
   public static final int OBJECT_IDENTIFIER = 6;
   public static final int OCTET_STRING = 7;
   public static final int TIME_TICKS = 8;
   public static final int UINTEGER32 = 9;

   public static final BSnmpDataType bitString = new BSnmpDataType(BIT_STRING, "bitString");
   public static final BSnmpDataType counter32 = new BSnmpDataType(COUNTER32, "counter32");
   public static final BSnmpDataType counter64 = new BSnmpDataType(COUNTER64, "counter64");
   public static final BSnmpDataType gauge32 = new BSnmpDataType(GAUGE32, "gauge32");
   public static final BSnmpDataType integer = new BSnmpDataType(INTEGER, "integer");
   public static final BSnmpDataType ipAddress = new BSnmpDataType(IP_ADDRESS, "ipAddress");
   public static final BSnmpDataType objectIdentifier = new BSnmpDataType(OBJECT_IDENTIFIER, "objectIdentifier");
   public static final BSnmpDataType octetString = new BSnmpDataType(OCTET_STRING, "octetString");
   public static final BSnmpDataType timeTicks = new BSnmpDataType(TIME_TICKS, "timeTicks");
   public static final BSnmpDataType uInteger32 = new BSnmpDataType(UINTEGER32, "uInteger32");

   public static final BSnmpDataType DEFAULT = integer;

   /**
    * Must list the constants in ordinal order: make(int) indexes this array directly, so
    * reordering it would map ordinals to the wrong types.
    */
   private static final BSnmpDataType[] VALUES = {
      bitString, counter32, counter64, gauge32, integer,
      ipAddress, objectIdentifier, octetString, timeTicks, uInteger32 };

   /**
    * Private, so these ten constants are the only instances and comparing by identity with them
    * works.
    */
   private BSnmpDataType(int ordinal, String tag)
   {
      super(ordinal, tag);
   }

   /**
    * The constant with this ordinal; unknown ordinals give DEFAULT.
    */
   public static BSnmpDataType make(int ordinal)
   {
      // Example: make(8) gives timeTicks; make(10) or make(-1) gives integer.
      return (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal] : DEFAULT;
   }

   /**
    * The constant with this tag, ignoring case; unknown or null tags give DEFAULT.
    */
   public static BSnmpDataType make(String tag)
   {
      for (BSnmpDataType value : VALUES)
      {
         // The argument is trimmed and a null is treated as empty, so " TimeTicks " matches
         // timeTicks while null matches no tag.
         if (value.getTag().equalsIgnoreCase(tag == null ? "" : tag.trim()))
         {
            return value;
         }
      }
      return DEFAULT;
   }

   /**
    * True for the counter, gauge, integer and time tick types.
    */
   public boolean isNumeric()
   {
      // bitString, ipAddress, objectIdentifier and octetString fall to the default branch and
      // count as strings.
      switch (getOrdinal())
      {
         case COUNTER32:
         case COUNTER64:
         case GAUGE32:
         case INTEGER:
         case TIME_TICKS:
         case UINTEGER32:
            return true;
         default:
            return false;
      }
   }

   /**
    * TYPE registers the enum with the Baja type system so it can be a property value, as in
    * BEnvironetSnmpReadParams.dataType.
    */
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BSnmpDataType.class);
}
