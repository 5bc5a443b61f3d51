/*
 * A device folder for SNMP devices. It starts a device that is added while the station runs. It
 * reorders the agent list so that the named appliance manager view and the default DDF agent trade
 * places. It rejects control points and point extensions as children.
 */
package com.fendenex.environet.snmp;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.ddf.BDdfDeviceFolder;
import com.tridium.ddf.DdfAgentInfo;

import javax.baja.agent.AgentList;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpDeviceFolder extends BDdfDeviceFolder
{
   /*-
   class BEnvironetSnmpDeviceFolder
   {
   }
   -*/
   /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

   //region Type


   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpDeviceFolder.class);

   /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   @Override
   public void added(Property property, Context context)
   {
      super.changed(property, context);
      // While not running it does nothing more, so only children added at runtime get started
      // here.
      if(!isRunning()) return;

      BValue value = get(property.getName());
      if(value instanceof BEnvironetSnmpDevice)
      {
         // Start the newly added device

         try
         {
            ((BEnvironetSnmpDevice)value).started();
         }

         catch (Exception e)
         {
            // The failure is logged and not rethrown, so the device stays in the folder even if it
            // fails to start.
            EnvironetLogging.coreError(this, "error caught on started call to driver.");
            e.printStackTrace();
         }
      }
   }
   /**
    * Records where the default agent sits when it is a DdfAgentInfo, and the last agent whose
    * display name matches. Only when both are found do they trade places, for example default at 0
    * and the named agent at 3.
    */
   public AgentList getAgents(Context cx){
      AgentList agentList = super.getAgents(null);
      int iDdf = -1;
      int iApp = -1;
      for (int i = 0; i < agentList.size(); i++) {
         if(agentList.get(i) instanceof DdfAgentInfo) {
            if(agentList.getDefault() == agentList.get(i)) {
               iDdf = i;
            }
         }
         if(agentList.get(i).getDisplayName(null).equals("Appliance Device Manager")) {
            iApp = i;
         }
      }
      if(iDdf > -1 && iApp > -1) {
         agentList.swap(iDdf, iApp);
      }

      return agentList;
   }
   @Override
   public boolean isChildLegal(final BComponent child) {
      if(child instanceof BControlPoint || child instanceof BPointDeviceExt) {
         return false;
      }
      return super.isChildLegal(child);
   }
}
