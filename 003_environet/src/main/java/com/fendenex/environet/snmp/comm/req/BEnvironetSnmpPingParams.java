/*
 * Holds the list of OIDs that a ping reads, kept as one editable string in the pingOids property.
 * getPingOidList splits that string into an ordered list. When the string yields no OIDs, it falls
 * back to the three standard system OIDs from getDefaultPingOidList. MGR_INCLUDE on the property
 * makes it appear in the manager view.
 */
package com.fendenex.environet.snmp.comm.req;

import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfPingParams;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The OIDs a ping reads to see whether a device answers. By default sysDescr.0, sysObjectID.0 and
 * sysName.0, in that order, which is the order BEnvironetSnmpPingResponse reads a discovered
 * device's values in.
 */
public class BEnvironetSnmpPingParams
   extends BDdfIdParams
   implements BIDdfPingParams
{
   public static final String SYS_DESCR_OID = "1.3.6.1.2.1.1.1.0";
   public static final String SYS_OBJECT_ID_OID = "1.3.6.1.2.1.1.2.0";
   public static final String SYS_NAME_OID = "1.3.6.1.2.1.1.5.0";

   /**
    * The default OIDs as the web application stores them: comma-separated.
    */
   public static final String DEFAULT_PING_OIDS = SYS_DESCR_OID + "," + SYS_OBJECT_ID_OID + "," + SYS_NAME_OID;

   /*-
   class BEnvironetSnmpPingParams
   {
      properties
      {
         pingOids : String
            default {[DEFAULT_PING_OIDS]}
      }
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Property "pingOids"

   /**
    * OIDs separated by commas or blanks.
    */
   public static final Property pingOids = newProperty(0, DEFAULT_PING_OIDS, IDdfFacetConst.MGR_INCLUDE);

   public String getPingOids() { return getString(pingOids); }

   public void setPingOids(String v) { setString(pingOids, v, null); }

   //endregion Property "pingOids"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPingParams.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * The configured OIDs in their order; the default list when none is configured.
    */
   public List<String> getPingOidList()
   {
      List<String> oids = new ArrayList<>();
      String text = getPingOids();
      if (text != null)
      {
         // Splits on any run of commas, semicolons or whitespace. "a, b;c" gives [a, b, c], and a
         // separator at the start gives an empty first token.
         for (String oid : text.split("[,;\\s]+"))
         {
            // Drops the empty tokens the split produces, e.g. the one in front of a leading
            // separator.
            if (!oid.isEmpty())
            {
               oids.add(oid);
            }
         }
      }
      // A null, blank or separator-only setting, such as " , ", ends up with no OIDs, so the ping
      // always reads at least the default three.
      return oids.isEmpty() ? getDefaultPingOidList() : oids;
   }

   /**
    * A new list of sysDescr.0, sysObjectID.0 and sysName.0.
    */
   public static List<String> getDefaultPingOidList()
   {
      // A fresh list on every call, so a caller may change it without affecting later calls.
      List<String> oids = new ArrayList<>();
      oids.add(SYS_DESCR_OID);
      oids.add(SYS_OBJECT_ID_OID);
      oids.add(SYS_NAME_OID);
      return oids;
   }
}
