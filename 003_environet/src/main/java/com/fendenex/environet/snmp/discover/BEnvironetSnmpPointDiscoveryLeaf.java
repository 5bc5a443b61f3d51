/*
 * Describes one SNMP object that a point discovery found, carried in its read parameters. It tells
 * the DDF discovery which name to show for the object and which proxy point types may be created
 * from it. The name comes from the OID. The point types depend on whether the data type is numeric
 * and are filtered to those registered on the station.
 */
package com.fendenex.environet.snmp.discover;

import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.parameters.BSnmpDataType;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfIdParams;

import java.util.ArrayList;
import java.util.List;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;

/**
 * An SNMP object found on a device by a point discovery: the read parameters (OID and data type)
 * a proxy point of it would get.
 */
public class BEnvironetSnmpPointDiscoveryLeaf
   extends BStruct
   implements BIDdfDiscoveryLeaf
{
   /*-
   class BEnvironetSnmpPointDiscoveryLeaf
   {
      properties
      {
         readParameters : BDdfIdParams
            default {[new BEnvironetSnmpReadParams()]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "readParameters"

   public static final Property readParameters = newProperty(0, new BEnvironetSnmpReadParams(), null);

   public BDdfIdParams getReadParameters() { return (BDdfIdParams) get(readParameters); }

   public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }

   //endregion Property "readParameters"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointDiscoveryLeaf.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Point types for numeric objects, best match first.
    */
   private static final String[] NUMERIC_POINT_TYPES = { "control:NumericPoint", "control:NumericWritable" };

   /**
    * Point types for string objects, best match first.
    */
   private static final String[] STRING_POINT_TYPES = { "control:StringPoint", "control:StringWritable" };

   /**
    * The OID of the discovered object.
    */
   @Override
   public String getDiscoveryName()
   {
      // The property is typed as the general BDdfIdParams, so any other kind of parameters, or a
      // blank OID, falls through to the fixed name below.
      BDdfIdParams params = getReadParameters();
      if (params instanceof BEnvironetSnmpReadParams && ((BEnvironetSnmpReadParams) params).hasObjectIdentifier())
      {
         // Trimmed so that an OID entered with spaces, e.g. " 1.3.6.1.2.1.1.5.0 ", names the row
         // as 1.3.6.1.2.1.1.5.0.
         return ((BEnvironetSnmpReadParams) params).getObjectIdentifier().trim();
      }
      return "SnmpPoint";
   }

   /**
    * Numeric or string point types, by the data type of the object; types the station does not
    * have are left out.
    */
   @Override
   public TypeInfo[] getValidDatabaseTypes()
   {
      BDdfIdParams params = getReadParameters();
      // Parameters of another kind are treated as DEFAULT (integer), so they get the numeric point
      // types.
      BSnmpDataType dataType = (params instanceof BEnvironetSnmpReadParams)
         ? ((BEnvironetSnmpReadParams) params).getDataType() : BSnmpDataType.DEFAULT;
      // Example: counter32 is numeric, giving NumericPoint then NumericWritable; octetString gives
      // the string pair.
      String[] specs = dataType.isNumeric() ? NUMERIC_POINT_TYPES : STRING_POINT_TYPES;
      List<TypeInfo> types = new ArrayList<>();
      for (String spec : specs)
      {
         try
         {
            // Looks each spec up in the registry; the list keeps the order of the array, so the
            // first entry offered is the best match.
            types.add(Sys.getRegistry().getType(spec).getTypeInfo());
         }
         catch (TypeNotFoundException e)
         {
            // not installed on this station
         }
      }
      // Empty when neither type is registered.
      return types.toArray(new TypeInfo[0]);
   }
}
