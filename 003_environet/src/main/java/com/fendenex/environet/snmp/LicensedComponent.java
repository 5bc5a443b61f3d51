/*
 * Marks a station component whose use is counted against the licence. Its one method writes the
 * tier the component needs into its DeviceData, and the licence check compares that tier with the
 * licence.
 */
package com.fendenex.environet.snmp;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*-
  interface LicensedComponent
  {
  }
-*/
/**
 * A station component whose use is counted against the licence: it records the licence tier it
 * needs in its DeviceData (BEnvironetSnmpDevice sets tier2 when it starts and when its points
 * change). The tier is what the licence check compares with the licence; implementations never
 * grant themselves a tier the licence does not allow.
 */
public interface LicensedComponent
   extends BInterface
{
   /**
    * Registers the interface with the Baja type system, so components can be checked against it by
    * type.
    */
   public static final Type TYPE = Sys.loadType(LicensedComponent.class);

   /**
    * Writes the licence tier this component needs into its DeviceData.
    */
   public void setLicenseTier();
}
