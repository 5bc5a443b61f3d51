package com.fendenex.environet.snmp.identify;

import com.fendenex.common.protocol.snmp.svc.SnmpConfig;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;
import com.fendenex.environet.snmp.parameters.BSnmpTransport;
import com.fendenex.environet.snmp.parameters.BSnmpV3Parameters;
import com.tridium.ddf.DdfFacets;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.identify.BDdfDeviceId;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Identifies an SNMP device by address, port, transport, version and credentials. It also serves
 * as the discovery range, stepping the last octet of the address, and as the discovered leaf,
 * filled with the sys values by the ping response.
 */
public class BEnvironetSnmpDeviceId extends BDdfDeviceId
        implements BIDdfDiscoverParams, BIDdfDiscoveryLeaf
{

/*+ ---------------------------BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "ipAddress"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code ipAddress} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getIpAddress
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setIpAddress
    */
   public static final Property ipAddress = newProperty(0, "", BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code ipAddress} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#ipAddress
    */
   public String getIpAddress() { return getString(ipAddress); }
   
   /**
    * Set the {@code ipAddress} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#ipAddress
    */
   public void setIpAddress(String v) { setString(ipAddress, v, null); }

////////////////////////////////////////////////////////////////
// Property "port"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code port} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getPort
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setPort
    */
   public static final Property port = newProperty(0, 161, BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code port} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#port
    */
   public int getPort() { return getInt(port); }
   
   /**
    * Set the {@code port} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#port
    */
   public void setPort(int v) { setInt(port, v, null); }

////////////////////////////////////////////////////////////////
// Property "transport"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code transport} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getTransport
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setTransport
    */
   public static final Property transport = newProperty(0, BSnmpTransport.DEFAULT, BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code transport} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#transport
    */
   public BSnmpTransport getTransport() { return (BSnmpTransport)get(transport); }
   
   /**
    * Set the {@code transport} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#transport
    */
   public void setTransport(BSnmpTransport v) { set(transport, v, null); }

////////////////////////////////////////////////////////////////
// Property "snmpVersion"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code snmpVersion} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getSnmpVersion
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setSnmpVersion
    */
   public static final Property snmpVersion = newProperty(0, 1, 
      DdfFacets.combine(
       DdfFacets.MGR_INCLUDE,
       BFacets.make("min", BInteger.make(1)),
       BFacets.make("max", BInteger.make(3))
      )
   );
   
   /**
    * Get the {@code snmpVersion} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#snmpVersion
    */
   public int getSnmpVersion() { return getInt(snmpVersion); }
   
   /**
    * Set the {@code snmpVersion} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#snmpVersion
    */
   public void setSnmpVersion(int v) { setInt(snmpVersion, v, null); }

////////////////////////////////////////////////////////////////
// Property "community"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code community} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getCommunity
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setCommunity
    */
   public static final Property community = newProperty(0, "public", BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code community} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#community
    */
   public String getCommunity() { return getString(community); }
   
   /**
    * Set the {@code community} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#community
    */
   public void setCommunity(String v) { setString(community, v, null); }

////////////////////////////////////////////////////////////////
// Property "v3Params"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code v3Params} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getV3Params
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setV3Params
    */
   public static final Property v3Params = newProperty(0, new BSnmpV3Parameters(), BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code v3Params} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#v3Params
    */
   public BSnmpV3Parameters getV3Params() { return (BSnmpV3Parameters)get(v3Params); }
   
   /**
    * Set the {@code v3Params} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#v3Params
    */
   public void setV3Params(BSnmpV3Parameters v) { set(v3Params, v, null); }

////////////////////////////////////////////////////////////////
// Property "sysDescr"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code sysDescr} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getSysDescr
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setSysDescr
    */
   public static final Property sysDescr = newProperty(1, "", BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code sysDescr} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysDescr
    */
   public String getSysDescr() { return getString(sysDescr); }
   
   /**
    * Set the {@code sysDescr} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysDescr
    */
   public void setSysDescr(String v) { setString(sysDescr, v, null); }

////////////////////////////////////////////////////////////////
// Property "sysObjectId"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code sysObjectId} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getSysObjectId
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setSysObjectId
    */
   public static final Property sysObjectId = newProperty(1, "", BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code sysObjectId} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysObjectId
    */
   public String getSysObjectId() { return getString(sysObjectId); }
   
   /**
    * Set the {@code sysObjectId} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysObjectId
    */
   public void setSysObjectId(String v) { setString(sysObjectId, v, null); }

////////////////////////////////////////////////////////////////
// Property "sysName"
////////////////////////////////////////////////////////////////
   
   /**
    * Slot for the {@code sysName} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#getSysName
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#setSysName
    */
   public static final Property sysName = newProperty(1, "", BEnvironetSnmpDeviceId.MGR_INCLUDE);
   
   /**
    * Get the {@code sysName} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysName
    */
   public String getSysName() { return getString(sysName); }
   
   /**
    * Set the {@code sysName} property.
    * @see com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId#sysName
    */
   public void setSysName(String v) { setString(sysName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   @Override
   public Type getType() { return TYPE; }
   
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpDeviceId.class);
   
/*+ ---------------------------END BAJA AUTO GENERATED CODE -------------- +*/

   ///////////////////////////////////////////////////////////////////////////
   //
   // Operations required of BIDdfIdParams
   //
   ///////////////////////////////////////////////////////////////////////////
   
   /**
    * Return the ping request type.
    */
      public Type getPingRequestType()
      {
         // Pinging uses the same request type as discovery.
         return BEnvironetSnmpPingRequest.TYPE;
      }


   ///////////////////////////////////////////////////////////////////////////
   // BIDdfIdParams interface
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Build the SNMP configuration from the properties of this device id.
    */
   public SnmpConfig getSnmpConfig()
   {
      // Built fresh on each call, so property edits take effect on the next request.
      BSnmpParameters   dfltSnmpParams = getSnmpParameters();
      SnmpConfig        retSnmpConfig = dfltSnmpParams.toSnmpConfig();
      
      return retSnmpConfig;

   }
   
   
   private BSnmpParameters getSnmpParameters()
   {
      // A new parameters object on each call, filled from this id's properties.
      BSnmpParameters      dfltSnmpParams = new BSnmpParameters();
      
         dfltSnmpParams.setIpAddress(getIpAddress());
         dfltSnmpParams.setPort(getPort());
         dfltSnmpParams.setTransport(getTransport());
         dfltSnmpParams.setSnmpVersion(getSnmpVersion());
         dfltSnmpParams.setCommunity(getCommunity());
         
         // update the default timeout set in parameters with
         // the response timeout of the device's communicator
         BComplex parent = getParent();
         // Only applies when this id sits under an SNMP device whose communicator is a
         // BDdfCommunicator. Otherwise the timeout default from BSnmpParameters stays.
         if (parent instanceof BEnvironetSnmpDevice && ((BEnvironetSnmpDevice) parent).getCommunicator() instanceof BDdfCommunicator) {
         		BDdfCommunicator communicator = (BDdfCommunicator) ((BEnvironetSnmpDevice) parent).getCommunicator();
         		dfltSnmpParams.setTimeout(communicator.getReceiver().getResponseTimeout());
         }
         
         // Fields are copied into a new object instead of passing this id's own v3Params child. If
         // v3Params is null, the new object keeps its defaults.
         BSnmpV3Parameters    v3Params = new BSnmpV3Parameters();

         if (getV3Params() != null)
         {
            v3Params.setUserName(getV3Params().getUserName());
            v3Params.setSecurityLevel(getV3Params().getSecurityLevel());
            v3Params.setAuthentication(getV3Params().getAuthentication());
            v3Params.setAuthPassword(getV3Params().getAuthPassword());
            v3Params.setPrivacy(getV3Params().getPrivacy());
            v3Params.setPrivacyPassword(getV3Params().getPrivacyPassword());
         }
         
         dfltSnmpParams.setV3Params(v3Params);                

         return dfltSnmpParams;

   }   
   
   
   /**
    * Get the human-readable name for discovery purposes.
    * 
    * @return the name for the base discovery network item
    */
   public String getDiscoveryName()
   {
      return "ESnmpDevice";
   }



   /**
    * Get the valid device types for guessed assignment on discovery.
    * 
    * @return the TypeInfo array of valid device types
    */
   public TypeInfo[] getValidDatabaseTypes()
   {
      return new TypeInfo[] { BEnvironetSnmpDevice.TYPE.getTypeInfo() };
   }


   ///////////////////////////////////////////////////////////////////////////
   // Construction/Initialization
   ///////////////////////////////////////////////////////////////////////////
   public BEnvironetSnmpDeviceId()
   {
   }

   /**
    * Only the address is set; other properties keep their defaults (port 161, version 1, community
    * "public").
    */
   public BEnvironetSnmpDeviceId(String ipAddr)
   {
      setIpAddress(ipAddr);
   }


   ///////////////////////////////////////////////////////////////////////////
   // Private Methods
   ///////////////////////////////////////////////////////////////////////////
   /**
    * Build an ip address from all but the last octet of the local host's
    * address, followed by the given last octet ("xxx" if it is negative).
    *
    * @param   octet the last octet of the ip address
    * @return  the ip address as a string
    */
   private static String buildIpAddr(int octet)
   {
      // The local host address; all but its last byte form the network part.
      byte[] ipBytes  = Sys.getLocalHost().getAddress();

      StringBuffer   sb   = new StringBuffer();

      for (int i=0; i<ipBytes.length - 1; ++i)
      {
         // Bytes are signed in Java, so masking gives 0..255; for example byte -64 becomes 192.
         int temp = (int)ipBytes[i] & 0xFF;
         sb.append(temp + ".");
      }

      if (octet < 0)
      {
         sb.append("xxx");
      }
      else
      {
         sb.append(octet);
      }

      return sb.toString();
   }

   /**
    * Return the last octet of an ip address (as an integer).  Works for 3 or
    * 4 octet addresses.
    */
   private static int getLastOctet(String ipAddr)
   {
      int   index = ipAddr.lastIndexOf('.');

      if (index < 0)
         return -1;
      else
         return Integer.parseInt( ipAddr.substring(index + 1));
   }

   private static String getNetworkOctets(String ipAddr)
   {
      int index = ipAddr.lastIndexOf('.');

      if (index < 0)
         return "x.x.x.";
      else
         return ipAddr.substring(0, index + 1);
   }


   //***************************************************************************
   // BIDdfDiscoverParameters interface
   //***************************************************************************

   public BIDdfDiscoverParams getFirst()
   {
      // Discovery scans host numbers 1 to 254 on the local host's network; 0 and 255 are left out.
      return new BEnvironetSnmpDeviceId(buildIpAddr(1));
   }


   public BIDdfDiscoverParams getLast()
   {
      return new BEnvironetSnmpDeviceId(buildIpAddr(254));
   }


   @Override
   public BIDdfDiscoverParams getNext()
   {
      // An address with no dot returns null, ending the scan. Because of the post-increment below,
      // 254 wraps to 1 and any lower octet steps up by one.
      int   octet = getLastOctet(getIpAddress());

      if (octet < 0)
         return null;

      // wrap around to 1 after 254
      if (octet++ >= 254)
         octet = 1;

      return new BEnvironetSnmpDeviceId(getNetworkOctets(getIpAddress()) +
                                    octet);
   }


   @Override
   public boolean isAfter(BIDdfDiscoverParams params)
   {
      // Only know how to compare another BEnvironetSnmpDeviceId
      if (!(params instanceof BEnvironetSnmpDeviceId))
         return false;

      // Only the last octets are compared; the network parts are ignored.
      int   thisOctet = getLastOctet(this.getIpAddress());
      int   compareOctet = getLastOctet(((BEnvironetSnmpDeviceId)params).getIpAddress());

      return thisOctet > compareOctet;
   }

   public Type getDiscoverRequestType()
   {
      return BEnvironetSnmpPingRequest.TYPE;
   }

   /**
    * Count of addresses from this id up to the given one.
    */
   @Override
   public int countTo(BIDdfDiscoverParams params)
   {
      // Any other parameter type counts as a full scan of 254 addresses.
      if (!(params instanceof BEnvironetSnmpDeviceId))
         return 254;

      int   thisOctet = getLastOctet(this.getIpAddress());
      int   compareOctet = getLastOctet(((BEnvironetSnmpDeviceId)params).getIpAddress());
      int   ret = compareOctet - thisOctet;

      EnvironetLogging.coreTrace(this, "Discovery Count is " + ret);
      return ret;
   }


   public Type[] getDiscoverRequestTypes()
   {
      return new Type[] { getDiscoverRequestType() };
   }



   ///////////////////////////////////////////////////////////////////////////
   // BDdfDiscoverParams interface
   ///////////////////////////////////////////////////////////////////////////
   public Type getDiscoveryLeafType()
   {
      // The discovered leaf is this same type, carrying sysDescr, sysObjectId and sysName.
      return getType();
   }
}
