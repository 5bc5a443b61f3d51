/*
 * A frozen enum of two license tiers whose ordinals index the RANGE array, with tier1 as the
 * default; both make methods return one of the two shared constants.
 */
package com.fendenex.environet.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The license tier a device counts against. Tier 1 is the vendor's own hardware (the devices
 * answering one of the vendor enterprise OIDs); tier 2 is any other device, e.g. a third party
 * device on the Environet SNMP network, whose DeviceData is always set to tier 2.
 */
public final class BLicenseTiers
   extends BFrozenEnum
{
   /*-
   enum BLicenseTiers
   {
      range
      {
         tier1,
         tier2
      }
      default {[tier1]}
   }
   -*/
   /*+ ------------ BEGIN AUTO GENERATED CODE ------------ +*/

   /** Ordinal value for tier1. */
   public static final int TIER1 = 0;
   /** Ordinal value for tier2. */
   public static final int TIER2 = 1;

   /** BLicenseTiers constant for tier1. */
   public static final BLicenseTiers tier1 = new BLicenseTiers(TIER1, "tier1");
   /** BLicenseTiers constant for tier2. */
   public static final BLicenseTiers tier2 = new BLicenseTiers(TIER2, "tier2");

   /**
    * Held in ordinal order, so RANGE[ordinal] is the constant with that ordinal.
    */
   private static final BLicenseTiers[] RANGE = { tier1, tier2 };

   /** The default tier. */
   public static final BLicenseTiers DEFAULT = tier1;

   /**
    * Factory method with ordinal.
    * @throws IllegalArgumentException for an ordinal outside the range
    */
   public static BLicenseTiers make(int ordinal)
   {
      // For example make(1) returns tier2, while make(2) or make(-1) throws.
      if (ordinal < 0 || ordinal >= RANGE.length)
      {
         throw new IllegalArgumentException("Invalid license tier ordinal: " + ordinal);
      }
      return RANGE[ordinal];
   }

   /**
    * Factory method with tag.
    * @throws IllegalArgumentException for an unknown tag
    */
   public static BLicenseTiers make(String tag)
   {
      // Tags are matched exactly and case-sensitively: make("tier2") returns tier2, make("Tier2")
      // throws, and a null tag matches nothing and also throws.
      for (BLicenseTiers tier : RANGE)
      {
         if (tier.getTag().equals(tag))
         {
            return tier;
         }
      }
      throw new IllegalArgumentException("Invalid license tier: " + tag);
   }

   /**
    * Private, so tier1 and tier2 are the only instances and can be compared by identity.
    */
   private BLicenseTiers(int ordinal, String tag)
   {
      super(ordinal, tag);
   }

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BLicenseTiers.class);

   /*+ ------------ END AUTO GENERATED CODE -------------- +*/
}
