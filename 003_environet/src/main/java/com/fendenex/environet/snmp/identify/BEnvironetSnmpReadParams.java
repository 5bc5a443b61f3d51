/*
 * Holds the OID and SMI data type that one SNMP read addresses, as the DDF identity parameters a
 * read request or proxy point carries. The constructor and copyFrom fill both slots.
 * hasObjectIdentifier is the shared test that the point id and the discovery leaf use before
 * relying on the OID.
 */
package com.fendenex.environet.snmp.identify;

import com.fendenex.environet.snmp.parameters.BSnmpDataType;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * What a read request reads: one OID and the SMI type of its value. The type decides how a value
 * is written back (see CommunicationInterface.getValueForPoint) and whether it is read in its
 * numeric form.
 */
public class BEnvironetSnmpReadParams
   extends BDdfIdParams
{
   /*-
   class BEnvironetSnmpReadParams
   {
      properties
      {
         objectIdentifier : String
            default {[""]}
         dataType : BSnmpDataType
            default {[BSnmpDataType.DEFAULT]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "objectIdentifier"

   public static final Property objectIdentifier = newProperty(0, "", IDdfFacetConst.MGR_INCLUDE);

   /**
    * Returned untrimmed; readers that show or compare it call trim themselves.
    */
   public String getObjectIdentifier() { return getString(objectIdentifier); }

   public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

   //endregion Property "objectIdentifier"

   //region Property "dataType"

   public static final Property dataType = newProperty(0, BSnmpDataType.DEFAULT, IDdfFacetConst.MGR_INCLUDE);

   /**
    * Both slots carry the MGR_INCLUDE facet from IDdfFacetConst, which the other property structs
    * of this package do not.
    */
   public BSnmpDataType getDataType() { return (BSnmpDataType) get(dataType); }

   public void setDataType(BSnmpDataType v) { set(dataType, v, null); }

   //endregion Property "dataType"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadParams.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   public BEnvironetSnmpReadParams()
   {
   }

   public BEnvironetSnmpReadParams(String oid, BSnmpDataType type)
   {
      // The OID is stored without trimming or any format check.
      setObjectIdentifier(oid);
      // A null type becomes DEFAULT (integer), so this constructor never leaves the slot null.
      setDataType(type == null ? BSnmpDataType.DEFAULT : type);
   }

   /**
    * True when an OID is set.
    */
   public boolean hasObjectIdentifier()
   {
      String oid = getObjectIdentifier();
      // Trims first, so "  " counts as unset just like an empty string or null.
      return oid != null && !oid.trim().isEmpty();
   }

   /**
    * Copies the OID and data type of the given parameters.
    */
   public void copyFrom(BEnvironetSnmpReadParams other)
   {
      // A null source leaves both slots unchanged rather than clearing them.
      if (other != null)
      {
         setObjectIdentifier(other.getObjectIdentifier());
         // The data type is a frozen enum constant, so the shared instance can be set without
         // copying.
         setDataType(other.getDataType());
      }
   }
}
