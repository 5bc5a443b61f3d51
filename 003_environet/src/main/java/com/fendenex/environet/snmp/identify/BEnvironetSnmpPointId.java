/*
 * Gives an SNMP proxy point its identity by reusing the OID and data type slots of
 * BEnvironetSnmpReadParams unchanged, adding only constructors and a display name.
 */
package com.fendenex.environet.snmp.identify;

import com.fendenex.environet.snmp.parameters.BSnmpDataType;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Identifies the value of an SNMP proxy point on its device: the OID it reads and writes and that
 * value's data type. It is also the point's read parameters, so a poll reads exactly the object
 * that identifies the point.
 */
public class BEnvironetSnmpPointId
   extends BEnvironetSnmpReadParams
{
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointId.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   public BEnvironetSnmpPointId()
   {
   }

   public BEnvironetSnmpPointId(String oid, BSnmpDataType type)
   {
      // The superclass stores the OID as given and replaces a null type with DEFAULT, integer.
      super(oid, type);
   }

   /**
    * The OID and type, e.g. "1.3.6.1.2.1.1.3.0 (timeTicks)"; "(no OID)" while none is set.
    */
   @Override
   public String getDisplayName(Context cx)
   {
      // A blank or whitespace-only OID counts as unset here, since hasObjectIdentifier trims
      // before testing.
      String oid = hasObjectIdentifier() ? getObjectIdentifier().trim() : "(no OID)";
      return oid + " (" + getDataType().getTag() + ")";
   }
}
