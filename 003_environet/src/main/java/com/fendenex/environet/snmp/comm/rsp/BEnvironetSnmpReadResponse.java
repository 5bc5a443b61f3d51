/*
 * Turns the reply to an SNMP read into either a status value for a proxy point or a point
 * discovery leaf. The constructor wraps the received frame in an SnmpResponse and keeps a copy of
 * the read parameters. parseReadValue checks the readable's types, then getReadValue picks a
 * conversion by the kind of the parent control point. Both the read path and the discovery path
 * use only the first data element, getData(0). getResponseId hands back the request id, which is
 * how this reply is paired with its request.
 */
package com.fendenex.environet.snmp.comm.rsp;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.SnmpResponse;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpPointDiscoveryLeaf;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpPointId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.IDdfReadable;
import com.tridium.ddf.comm.rsp.BDdfResponse;
import com.tridium.ddf.comm.rsp.BIDdfDiscoverResponse;
import com.tridium.ddf.comm.rsp.BIDdfReadResponse;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetSnmpReadResponse
        extends BDdfResponse
        implements BIDdfReadResponse, BIDdfDiscoverResponse,  EnvironetSnmpResponse
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
   
   @Override
   public Type getType() { return TYPE; }
   
   public static final Type TYPE = Sys.loadType(BEnvironetSnmpReadResponse.class);
   
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
    * Wraps the received frame; keeps a copy of the read parameters
    * for discovery.
    */

   public BEnvironetSnmpReadResponse(IDdfDataFrame   receiveFrame,
                              BEnvironetSnmpReadParams   readParams)
   {
      // A private copy is kept because parseDiscoveryObjects later reads the object identifier
      // from it.
      this.readParams = (BEnvironetSnmpReadParams)readParams.newCopy();
      response = new SnmpResponse(receiveFrame);
   }
   
   public BEnvironetSnmpReadResponse()
   {
      EnvironetLogging.coreTrace(this, "BEnvironetSnmpReadResponse.constructor(): no-arg constructor called!!!!");
      
   }
   
   public BStatusValue parseReadValue(IDdfReadable readableSource)
   {
      EnvironetLogging.coreTrace(this, "ReadResponse.parseReadValue(): ");

      BStatusValue   sv = null;

      // The result stays null unless the readable is an SNMP proxy extension whose point id is a
      // BEnvironetSnmpPointId.
      if (readableSource instanceof BEnvironetSnmpProxyExt)
      {
         BEnvironetSnmpProxyExt   proxyPointExt = (BEnvironetSnmpProxyExt)readableSource;
         BDdfIdParams             idPointGenericParams = proxyPointExt.getPointId();
         
         if (idPointGenericParams instanceof BEnvironetSnmpPointId)
         {
            BEnvironetSnmpPointId                idPoint = (BEnvironetSnmpPointId)idPointGenericParams;
            sv = getReadValue(proxyPointExt, idPoint, this.response);
         }
      }

      return sv;
   }
  /**
   * The status comes from response.isOk(), but a value is still parsed from getData(0) even when
   * the status is fault. For numeric, boolean and enum points, a null or empty string returns null
   * instead of a value. A parse failure always gives fault status and sets the fault cause,
   * whatever the response status was.
   */
  private BStatusValue getReadValue(BEnvironetSnmpProxyExt rpe, BEnvironetSnmpPointId pid, SnmpResponse response)
  {
     BStatus status;
     
     // Determine status
     if (response.isOk())
     {
        status = BStatus.ok;
     }
     else
     {
        status = BStatus.fault;
        // The fault cause is set from the receive status before any parsing, and a later parse
        // error overwrites it.
        rpe.setFaultCause(EnvironetSnmpUtil.faultString(response.getReceiveStatus()));
     }
     
     String        receiveString = response.getData(0);
     
     
     if (EnvironetLogging.isTraceEnabled())     
        EnvironetLogging.coreTrace(this, 
                                   "ReadResponse.getReadValue(): pointId:" + pid.getDisplayName(null) + 
                                   "response=(" + response.getReceiveStatus() + "," + response.getRequestId() + "," + receiveString + ")");
   
     BControlPoint controlPoint = rpe.getParentPoint();
     
     if (controlPoint instanceof BINumeric)
     {
        if (receiveString == null || (receiveString.length() <= 0))
           return null;
        
        double value;
        try {
           // For example, "23.5" gives 23.5 with the response status, while "abc" gives NaN with
           // fault status.
           value = Double.parseDouble(receiveString);
        }
        catch (NumberFormatException e) {
           String errMess = "Not a Numeric Value: " + receiveString;
           rpe.setFaultCause(errMess);
           value = Double.NaN;
           return new BStatusNumeric(value, BStatus.fault);
        }
        return new BStatusNumeric(value, status);
     }
     else if (controlPoint instanceof BIBoolean)
     {
        // Accept values approximate to yes/no or true/false
        if (receiveString == null || (receiveString.length() <= 0))
           return null;
        
        boolean   value;
        try {
           // Matching is strict. "y" is true, but "Y" and " yes" both throw and end up as false
           // with fault status.
           value = parseBoolean(receiveString);
        } 
        catch (Exception e) {
           String errMess = "Not a Boolean Value: " + receiveString;
           rpe.setFaultCause(errMess);
           value = false;
           return new BStatusBoolean(value, BStatus.fault);
        }
        return new BStatusBoolean(value, status);
     }
     else if (controlPoint instanceof BIEnum)
     {
        if (receiveString == null || (receiveString.length() <= 0))
           return null;
        
        int value;
        try {
           value = Integer.parseInt(receiveString);
        }
        catch (NumberFormatException ex) {
           String errMess = "Not an Enum Value: " + receiveString;
           rpe.setFaultCause(errMess);
           // When the text is not an integer, the point's current out value is kept and only the
           // status becomes fault.
           return new BStatusEnum(((BEnumPoint)controlPoint).getOut().getValue(), BStatus.fault);
        }
        BStatusEnum e = ((BEnumPoint)controlPoint).getOut();
        // The received integer becomes the ordinal, and the range is taken from the point's
        // current out value. For example, "2" gives ordinal 2 in the existing range.
        BDynamicEnum newE = BDynamicEnum.make(value, e.getValue().getRange());
        return new BStatusEnum(newE, status);
     }
     else if (controlPoint instanceof BStringPoint)
     {
        // String points never return null: a missing reply becomes an empty string, and it is
        // trimmed only when the extension's trim option is on.
        if (receiveString == null)
           receiveString = "";
        
      if (rpe.getTrimStrings())
         receiveString = receiveString.trim();
      
      return new BStatusString(receiveString, status);
     }
     else
     {
        // Any control point kind other than numeric, boolean, enum or string ends the read with an
        // exception.
        throw new IllegalStateException("Unsupported control point type: " + controlPoint.getType() + "! Please have my program fixed.");
     }
  }
   
   // Returns true for "yes", "y", "true", "t", "1"
   // Returns false for "no", "n", "false", "f", "0"
   // Everything else generates an exception
   private boolean parseBoolean(String str) throws Exception
   {
      // Single characters are compared case-sensitively: only t, y, 1, f, n and 0 match. Whole
      // words are compared ignoring case, so "TRUE" and "No" are accepted.
      char c;
      
      // Try single character
      if (str.length() == 1)
      {
         c = str.charAt(0);
         if (c == 't' || c == 'y' || c == '1')
            return true;
         else if (c == 'f' || c == 'n' || c == '0')
            return false;
      }
      
      // Try word
      if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes"))
         return true;
      else if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no"))
         return false;
      
      
      // If we got this far, generate exception
      throw new Exception("Error parsing boolean. Value was: " + str);
   }


   ///////////////////////////////////////////////////////////////////////////
   //
   // BIDdfDiscoverResponse interface - convenient for discovery
   //
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Get the empty discovery objects.  There will be 1 or 0 discovered points (1 if
    * this inquiry received anything from the point requested).
    *
    * @return an array of BEnvironetSnmpPointDiscoveryLeaf objects
    */
   public BIDdfDiscoveryObject[] parseDiscoveryObjects(Context c)
   {
      String receiveString = response.getData(0);
      // Whether a point was found depends only on a non-empty first data element, not on
      // response.isOk().
      boolean pointFound = (receiveString != null && receiveString.length() > 0);

      // The array has length 0 or 1, so the loop below runs at most once.
      BEnvironetSnmpPointDiscoveryLeaf[] discoveredPoints = 
         new BEnvironetSnmpPointDiscoveryLeaf[ pointFound ? 1 : 0 ];

      for (int i=0; i<discoveredPoints.length; i++)
      {
         BEnvironetSnmpPointDiscoveryLeaf   leaf = new BEnvironetSnmpPointDiscoveryLeaf();
         
         // The new leaf's default read parameters are only updated when they are SNMP read
         // parameters. Otherwise the leaf is returned without an object identifier.
         BDdfIdParams   leafReadParams = leaf.getReadParameters();
         
         if (leafReadParams instanceof BEnvironetSnmpReadParams)
         {
            BEnvironetSnmpReadParams   ersp = (BEnvironetSnmpReadParams)leafReadParams;
            // This gives the discovered leaf the same object identifier that was used for the
            // request that produced this reply.
            ersp.setObjectIdentifier(this.readParams.getObjectIdentifier());
         }
         
         EnvironetLogging.coreMessage(this, "discovered a point with oid: " + this.readParams.getObjectIdentifier());
         
         discoveredPoints[i] = leaf;
      }
      
      EnvironetLogging.coreMessage(this, 
                                   "Returning " + discoveredPoints.length + " points discovered.");
      
      return discoveredPoints;
   }


   /**
    * Defines how a particular request/response pair is matched up.
    */
   @Override
   public int getResponseId()
   {
      // The framework compares this id with the request's id to pair them.
      return response.getRequestId();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Ivars and Attributes
   ///////////////////////////////////////////////////////////////////////////
   
   private SnmpResponse response = null;
   /**
    * This is set only by the two-argument constructor. The no-arg constructor leaves it null.
    */
   private BEnvironetSnmpReadParams readParams;
}
