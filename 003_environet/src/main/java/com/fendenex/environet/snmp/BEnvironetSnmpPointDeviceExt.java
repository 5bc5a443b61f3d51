/*
 * Keeps the point tree of an SNMP device in shape: it finds the owning device by walking up the
 * component tree, and it decides which children may be placed under the points extension. Points,
 * folders and get tables may go here, while devices and nested device extensions may not.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.snmp.point.BSnmpGetTable;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * The "points" extension of a BEnvironetSnmpDevice. It holds the device's control points (each
 * with a BEnvironetSnmpProxyExt), folders of points and BSnmpGetTable groups, whose points are
 * read together in one request.
 */
public class BEnvironetSnmpPointDeviceExt
   extends BPointDeviceExt
{
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpPointDeviceExt.class);

   //endregion Type

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * The SNMP device this extension belongs to, or null when it is not under one.
    */
   public BEnvironetSnmpDevice getSnmpDevice()
   {
      // Walks every ancestor, not just the parent, so the device is found even when this extension
      // sits inside folders below it.
      for (BComplex c = getParent(); c != null; c = c.getParent())
      {
         if (c instanceof BEnvironetSnmpDevice)
         {
            return (BEnvironetSnmpDevice) c;
         }
      }
      return null;
   }

   /**
    * Points, point folders and get tables are accepted. Devices and other device extensions are
    * not: they belong in the network.
    */
   @Override
   public boolean isChildLegal(BComponent child)
   {
      // The accepted types are tested before the refused ones, so a child that matched both lists
      // would be accepted; anything not covered falls back to the base rule.
      if (child instanceof BControlPoint || child instanceof BSnmpGetTable || child instanceof BFolder)
      {
         return true;
      }
      if (child instanceof BDevice || child instanceof BPointDeviceExt)
      {
         return false;
      }
      return super.isChildLegal(child);
   }
}
