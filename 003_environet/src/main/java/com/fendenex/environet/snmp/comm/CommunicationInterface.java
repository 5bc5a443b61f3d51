/*
 * Keeps one SNMP connection wrapper per device, keyed by the device UUID, and turns SNMP get and
 * set calls into SnmpResponse objects that carry a status character, the request id and either
 * values or a message. Callers get a wrapper through obtainInterface, which derives the key from
 * the request that owns the device id. It reuses the cached wrapper while the IP and SNMP config
 * still match, and otherwise closes it and builds a new one. Each wrapper holds one SnmpService,
 * and its public read, write and close methods are synchronized on the wrapper, so requests to one
 * device run one at a time. getValueForPoint converts a proxy's pending write value into the
 * SnmpObject that snmpWrite expects.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;
import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.snmp.EnvironetSnmpUtil;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpReadRequest;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpWriteRequest;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.util.DeviceDataUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;

public class CommunicationInterface {

	/**
	 * Reads close the connection after a socket timeout only when closeOnFailure is set and the
	 * retries argument equals this value.
	 */
	private static final int LAST_RETRY = 0;
	/**
	 * Null whenever open failed or close ran; isValid and every request method test it before use.
	 */
	private SnmpService snmpComm = null;
	/**
	 * Parameters the wrapper was opened with; paramMatch compares incoming ids against these, and
	 * messages fall back to this id's IP.
	 */
	private BEnvironetSnmpDeviceId snmpDeviceId = null;

	@Override
	public String toString() {
		return "Interface " + generateIpMsg();
	}
	
	private String generateIpMsg() {
		return generateIpMsg(null);
	}
	
	/**
	 * Prefers the given id and falls back to the stored one, so messages still name an address
	 * when callers pass null.
	 */
	private String generateIpMsg(BEnvironetSnmpDeviceId deviceId) {
		if (deviceId != null) 
			return "Ip = " + deviceId.getIpAddress();
		else if (snmpDeviceId != null) 
			return "Ip = " + snmpDeviceId.getIpAddress(); 
		else
			return "Ip=<unknown>";
	}
	
	public String generateParamString() {
		return generateIpMsg(snmpDeviceId);
	}
	
	/**
	 * Unlike the instance overload this reads every field of the argument, so it needs a non-null
	 * id; comMapKey uses it for errors raised before any wrapper exists.
	 */
	public static String generateParamString(BEnvironetSnmpDeviceId snmpDeviceId) {
		
		return "ip = " + snmpDeviceId.getIpAddress()
				+ "  ver = " + snmpDeviceId.getSnmpVersion()
				+ "  com = '" + snmpDeviceId.getCommunity() + "'" 
				+ "  port = " + snmpDeviceId.getPort();
	}
	
	private String generateMessage(Exception e, BEnvironetSnmpDeviceId deviceId, int errorId) {
		return generateMessage(e.getMessage(), deviceId, errorId);
	}
	
	private String generateMessage(String errorMessage, BEnvironetSnmpDeviceId deviceId, int errorId) {
		return generateIpMsg(deviceId) + "  errorId = " + errorId + "  " +  errorMessage;
	}
	
	private String generateMessage(Exception e, int errorId) {
		return generateMessage(e, null, errorId);	
	}
	
	/**
	 * Used by the list read; the message names the exception class, the stored IP, the operation
	 * and the exception text, for example "java.net.SocketTimeoutException encountered (Ip =
	 * <address>) during snmp get of oids [...]: ...".
	 */
	private String generateMessage(String oper, Exception e) {
		String mess = String.format("%s encountered (%s) during %s: %s ",
										e.getClass().getName(), generateIpMsg(null), oper, e.getMessage());
		return mess;
	}
	
	/**
	 * Private so that instances come only from obtainInterface and are registered in comMap; it
	 * stores the result of newCopy rather than the caller's object and opens the service at once.
	 */
	private CommunicationInterface(BEnvironetSnmpDeviceId deviceId) {
		snmpDeviceId = (BEnvironetSnmpDeviceId) deviceId.newCopy();
		open();
	}
	
	public synchronized boolean isValid() {
		return (snmpComm != null);
	}
	
	/**
	 * Any exception from make or setSocketTimeout is swallowed and leaves snmpComm null, so the
	 * return value and isValid both report false and reads with openIfClosed try again later.
	 */
	private synchronized boolean open() {
		
		snmpComm = null;
		
		try {
			snmpComm = SnmpServiceManager.make(snmpDeviceId.getIpAddress(), snmpDeviceId.getSnmpConfig());
			// Default socket timeout in milliseconds; later requests replace it only with a
			// positive timeout.
			snmpComm.setSocketTimeout(5000); 
		} 
		catch (Exception e) {
			;
		}
		return (snmpComm != null);
	}
	
	/**
	 * A zero or negative timeout leaves the previously set value in place; positive values are
	 * narrowed to int by the cast.
	 */
	private void setTimeout(long timeout) {
		if (timeout > 0 && snmpComm != null) {	
			snmpComm.setSocketTimeout((int)timeout);
		}
	}

	/**
	 * Compares the IP and the SNMP config with equals; obtainInterface replaces the cached wrapper
	 * when either differs.
	 */
	private boolean paramMatch(BEnvironetSnmpDeviceId deviceId) {
		
		boolean ipMatch = snmpDeviceId.getIpAddress().equals(deviceId.getIpAddress());
		boolean match = ipMatch && snmpDeviceId.getSnmpConfig().equals(deviceId.getSnmpConfig());
		
		return match;
	}

	public synchronized void close() {
		
		try {
			if (snmpComm != null) {
				snmpComm.closeConnection();
			}
		} 
		catch (IOException e) {		
			EnvironetLogging.coreError(CommunicationInterface.class, generateMessage(e, 1));
		}	
		snmpComm = null;  // always set to null
	}

	/**
	 * Convenience overload that always closes on a final timeout and reopens a closed connection
	 * first.
	 */
	public synchronized SnmpResponse snmpRead(int requestId, 
											  String oid, 
											  long timeout,
	                               			  int retries,
	                               			  boolean isNumeric)
	{
		return snmpRead(requestId,
		                oid,
		                timeout,
		                retries,
		                true,
		                true,
		                isNumeric);
		
	}
	
	public synchronized SnmpResponse snmpRead(int requestId, 
											  String oid, 
	                               			 long timeout,
	                               			 int retries,
	                               			 boolean closeOnFailure,
	                               			 boolean openIfClosed,
	                               			 boolean isNumeric)
	{
		// Reopening here lets a read recover after close or closeInterface; if open fails again
		// the check below returns status '8' without touching the network.
		if (openIfClosed && snmpComm == null)
		{
			open();
		}	
		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, null);
		}
		
		SnmpVarBindList newVars;

		try
		{	
            // A zero timeout passes this check, but setTimeout ignores it, so only positive values
            // change the socket.
            if (timeout >= 0) {
            	setTimeout(timeout);
            }
			newVars = snmpComm.getMIBEntry(oid);
		}
		catch (SocketTimeoutException e)
		{
			// The connection is dropped only on the last attempt, so earlier retries reuse the
			// same service.
			if (closeOnFailure && retries == LAST_RETRY)
			{
				close();
			}
			return new SnmpResponse('2', requestId, null);
		}
		catch (SnmpGetException e) 
		{
			return new SnmpResponse(getResponseStatus(e), requestId, null);
		}
		catch(IOException e)
		{
			return new SnmpResponse('4', requestId, null);
		}
		// Exactly one varbind is expected for a single oid; zero or several give status '6' with a
		// message stating the count received.
		if(newVars.size() != 1) //NOSONAR: ignore cyclomatic complexity
		{
			String retMess = (newVars.size() == 0 ? "returned no value" : "returned more than one value");
			String mess = String.format("snmp read of %s from %s %s: received %d",oid, 
					                                                              snmpDeviceId.getIpAddress(),
					                                                              retMess,
					                                                              newVars.size());
			SnmpResponse response = new SnmpResponse('6', requestId, mess);
			return response;
		}
		// The returned oid must match the requested one as judged by EnvironetSnmpUtil; otherwise
		// status '5' reports the whole varbind list.
		if (!EnvironetSnmpUtil.oidsAreEquivalent(oid, newVars.getOidAt(0))) {
			String mess = String.format("snmp read of %s from %s returned wrong oid: %s", 
					                    oid, snmpDeviceId.getIpAddress(), newVars.toString());
			return (new SnmpResponse('5', requestId, mess));
		}
		// A varbind exception, such as a missing object, gives status ';' with the agent's message
		// instead of a value.
		if (newVars.isException(0)) {
			return new SnmpResponse(';', requestId, newVars.getExceptionMessage(0));
		}
		
		// After the size check the loop adds exactly one value, formatted numerically when
		// isNumeric is set.
		SnmpResponse response =  new SnmpResponse('1', requestId, null);
		for (int i=0; i<newVars.size(); i++) 
		{
			String value = newVars.getValueAt(i, isNumeric);
			response.addData(value);
		}
		
		return response;	
	}
	
	/**
	 * Reads several oids in one get; unlike the single-oid read, a count mismatch or per-oid
	 * exceptions are logged and the values are still returned.
	 */
	public synchronized SnmpResponse snmpRead(int requestId, 
			                                  List<String> oidList, 
                                             long timeout,
                                            int retries,
                                            boolean closeOnFailure,
                                            boolean openIfClosed) {

		if (openIfClosed && snmpComm == null)
		{
			open();
		}	
		if (snmpComm == null)
		{
			return new SnmpResponse('8', requestId, null);
		}
		
		String oper = "snmp get of oids " + oidList;
		SnmpVarBindList newVars;
		try
		{		
			// An array sized to the list lets toArray fill it in place.
			String[] oidTypeArray = new String[oidList.size()];
			setTimeout(timeout);
			// Runs the get inside doPrivileged, so checked exceptions thrown by getMIBEntry arrive
			// wrapped in PrivilegedActionException and are unwrapped below; unchecked ones
			// propagate unchanged.
			newVars = AccessController.doPrivileged((PrivilegedExceptionAction<SnmpVarBindList>) () -> snmpComm.getMIBEntry(oidList.toArray(oidTypeArray)));
			
		}
		catch (PrivilegedActionException pe) {
			// SocketTimeoutException is tested before IOException because it is a subclass, so
			// timeouts get status '2' rather than '4'.
			Exception e= pe.getException();
			if (e instanceof SocketTimeoutException) {
				if (closeOnFailure && retries == LAST_RETRY)
				{
					close();
				}
				return new SnmpResponse('2', requestId, generateMessage(oper, e));
			}
			else if (e instanceof IOException) {
				return new SnmpResponse('4', requestId, generateMessage(oper, e));
			}
			else if (e instanceof SnmpGetException) {
				return new SnmpResponse(getResponseStatus((SnmpGetException) e), requestId, generateMessage(oper, e)) ;
			}
			// Any other checked exception is reported with status '4' and the wrapper's message.
			return new SnmpResponse('4', requestId, generateMessage(oper, pe));
		}	
		
		// Only logged, so the caller receives however many values came back and must match them to
		// oids itself.
		if (newVars.size() != oidList.size()) {
			String compare = (newVars.size() < oidList.size() ? "less" : "more");
			String mess = String.format("snmp table read from %s returned %s values than expected: received %d, expected %d", 
				                        								   snmpDeviceId.getIpAddress(),
				                        								   compare,
				                                                                      newVars.size(),
				                                                                      oidList.size());
			EnvironetLogging.coreError(this, mess);
			mess = String.format("   oids read: %s", oidList.toString());
			EnvironetLogging.coreError(this, mess);
			mess = String.format("   oids received: %s", newVars.toString());
			EnvironetLogging.coreError(this, mess);
		}
			
		// Status ';' is returned only when every varbind failed; its message comes from the first
		// one.
		if (newVars.isAllException()) {
			return new SnmpResponse(';', requestId, newVars.getExceptionMessage(0));	
		}
			
		// Partial failures produce a warning but the failing entries are still added to the
		// response below.
		String exceptions = newVars.getExceptionsAsString();
		if (exceptions != null && !exceptions.isEmpty()) {
			String message = String.format("snmp read from %s returned exceptions for the following oids: %s", 
					                       snmpDeviceId.getIpAddress(), exceptions);
			EnvironetLogging.coreWarning(this, message);
		}
		
		SnmpResponse response =  new SnmpResponse('1', requestId, null);
		
		for (int i=0; i<newVars.size(); i++) {
			// Values are added in varbind order, always as plain strings, with no numeric
			// formatting option.
			String value = newVars.getStringValueAt(i);
			response.addData(value);
		}
		
		return response;	
		
	}
	
	
	/**
	 * Sets one oid; any failure becomes a status with a fixed message and never closes the
	 * connection.
	 */
	public synchronized SnmpResponse snmpWrite(int requestId, 
			                                   String oid, 
			                                   SnmpObject value,
	                                           long timeout) {
	
		// Writes never reopen a closed connection, so after close or closeInterface they return
		// '8' until a read with openIfClosed runs.
		if (snmpComm == null)
		{
			return (new SnmpResponse('8', requestId, "Null Com"));
		}
			
		if (oid == null || value == null) {
			return (new SnmpResponse('5', requestId, "Null Items")) ;
		}
		SnmpVarBindList newVars;
			
		try {		
			setTimeout(timeout);
			newVars = snmpComm.setMIBEntry(oid, value);
		}
		catch (SocketTimeoutException e)
		{
			return (new SnmpResponse('2', requestId, "Got an SocketTimeoutException")) ;
			
		}
		catch (SnmpSetException e)
		{
			return (new SnmpResponse(getResponseStatus(e), requestId, "Got an SNMPSetException")) ;
		}
		catch(IOException e)
		{
			return (new SnmpResponse('4', requestId, "Got an IOException")) ;
		}
		// A successful set should echo one varbind; any other count gives status '6'.
		if(newVars.size() != 1) // mismatch response
		{
		    return (new SnmpResponse('6', requestId, "BadWrite"));
		}
		return (new SnmpResponse('1', requestId, ""));
		
	}
	
	/**
	 * Validates both lists before sending: null gives "Null List", empty gives "Empty List", and
	 * unequal sizes give "MisMatched List", all with status '5'.
	 */
	public synchronized SnmpResponse snmpWrite(int requestId, 
	                                           List<String> oidList, 
	                                           List<SnmpObject> valueList,
	                                           long timeout){
		
		if (snmpComm == null)
		{
			return (new SnmpResponse('8', requestId, "Null Com")) ;
		}
			
		if (oidList == null || valueList == null) {
			return (new SnmpResponse('5', requestId, "Null List"));
		}
			
		if (oidList.size() == 0 || valueList.size() == 0) {
			return (new SnmpResponse('5', requestId, "Empty List")) ;
		}
			
		if (oidList.size() != valueList.size()) {
			return (new SnmpResponse('5', requestId, "MisMatched List") );	
		}
			
		SnmpVarBindList newVars;
		
		try {		
			// A single pair uses the scalar set call; two or more are sent together in one set
			// request.
			if (oidList.size() == 1) {
				//For any data type. The value needs to be an SnmpObject.
				setTimeout(timeout);
				newVars = snmpComm.setMIBEntry(oidList.get(0), valueList.get(0));
				
			}
			else {
				// In this branch each list holds at least two items, so toArray ignores these
				// one-slot arrays and allocates arrays of the right size.
				String[] oidTypeArray = new String[1];
				SnmpObject[] valueTypeArray = new SnmpObject[1];
				
				String[] oidArray = oidList.toArray(oidTypeArray);
				SnmpObject[] valueArray = valueList.toArray(valueTypeArray);
	    	
				setTimeout(timeout);
				newVars = snmpComm.setMIBEntry(oidArray, valueArray);
			}
		}
		catch (SocketTimeoutException e3) {
			return (new SnmpResponse('2', requestId, "Got an SocketTimeoutException")) ;
		}
        catch (SnmpSetException e1) {
        	return (new SnmpResponse(getResponseStatus(e1), requestId, "Got an SNMPSetException")) ;
        }
        catch (IOException e2) {
        	return (new SnmpResponse('4', requestId, "Got an IOException")) ;	
        }
        
        // The response must hold one varbind per oid written; for example, three oids answered
        // with two varbinds give status '6' "BadWrite".
        if(newVars.size() != oidList.size()) // mismatch response
        {
			return (new SnmpResponse('6', requestId, "BadWrite")) ;
        }
		
		return (new SnmpResponse('1', requestId, ""));
        
	}
	
	/**
	 * The no-response flag is checked first, so it yields ':' for both gets and sets; otherwise
	 * gets give '3' and all other request exceptions '7'.
	 */
	private char getResponseStatus(SnmpRequestException ex) {
		char status;
		if (ex.iSnmpErrorNoResponse()) {
			status = ':';
		}
		else if (ex instanceof SnmpGetException) {
			status = '3';
		}
		else {
			status = '7';
		}
		return status;
	}
	
	/**
	 * Turns the write value into text for the string-typed SNMP types; enums give their ordinal,
	 * numerics use Double.toString (for example 5.0 becomes "5.0"), and other types give null.
	 */
	private static String getWriteString(BStatusValue writeValue) {
		
		if (writeValue instanceof BStatusString) {
			return ((BStatusString)writeValue).getValue();
		}
		else if (writeValue instanceof BStatusBoolean) {
			return ((BStatusBoolean)writeValue).getBoolean() ? "0" : "1";
		}
		else if (writeValue instanceof BStatusEnum) {
			return Integer.toString(((BStatusEnum)writeValue).getEnum().getOrdinal());
		}
		else if (writeValue instanceof BStatusNumeric) {
			return Double.toString(((BStatusNumeric)writeValue).getNumeric());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Turns the write value into a long for the numeric SNMP types; null means it cannot be
	 * converted and getValueForPoint then returns null.
	 */
	private static Long getWriteLong(BStatusValue writeValue) {
		
		if (writeValue instanceof BStatusString) {
			String text = ((BStatusString)writeValue).getValue();

			try {
				// Only whole-number text parses, so "42" gives 42 while "4.5" or "" gives null.
				return Long.parseLong(text);
			}
			catch (NumberFormatException nfe) {
				return null;
			}
		}
		else if (writeValue instanceof BStatusBoolean) {
			return Long.valueOf(((BStatusBoolean)writeValue).getBoolean() ? 0 : 1) ;
		}
		else if (writeValue instanceof BStatusEnum) {
			return Long.valueOf(((BStatusEnum)writeValue).getEnum().getOrdinal()) ;
		}
		else if (writeValue instanceof BStatusNumeric) {
			// longValue truncates toward zero, so 3.9 becomes 3 and -2.7 becomes -2.
			return Long.valueOf(Double.valueOf(((BStatusNumeric)writeValue).getNumeric()).longValue()) ;
		}
		else {
			return null;
		}
	}

	/**
	 * Data type ordinals grouped by the conversion getValueForPoint applies; both lists are filled
	 * once in the static block and only read afterwards.
	 */
	private static List<java.lang.Integer> numericPointTypes;
	private static List<java.lang.Integer> stringPointTypes;
	                         
	/**
	 * Cache of wrappers keyed by device UUID, shared by every caller in the JVM.
	 */
	private static Map<String, CommunicationInterface> comMap;                       
	                         
	// snmp data type ordinals: 1 counter32, 2 counter64, 3 gauge32, 4 integer, 8 timeticks, 9 uinteger32;
	// 0 bit string, 5 ip address, 6 object identifier, 7 octet string
	static {
		numericPointTypes = new ArrayList<>();
		numericPointTypes.add(Integer.valueOf(1));
		numericPointTypes.add(Integer.valueOf(2));
		numericPointTypes.add(Integer.valueOf(3));
		numericPointTypes.add(Integer.valueOf(4));
        numericPointTypes.add(Integer.valueOf(8));
        numericPointTypes.add(Integer.valueOf(9));
	
		stringPointTypes = new ArrayList<>();
        stringPointTypes.add(Integer.valueOf(0));
        stringPointTypes.add(Integer.valueOf(5));
        stringPointTypes.add(Integer.valueOf(6));
        stringPointTypes.add(Integer.valueOf(7));
       
        // A concurrent map lets obtainInterface and closeInterface run from different threads
        // without external locking.
        comMap = new ConcurrentHashMap<>();
        
	}
	
	
	/**
	 * Chooses the conversion by the read params' data type ordinal, for example ordinal 3 with a
	 * numeric write value of 12.0 yields makeGauge32(12); a value that cannot be converted, or an
	 * unsupported type, returns null.
	 */
	public static SnmpObject getValueForPoint(BEnvironetSnmpProxyExt updateProxy,
		 									  BEnvironetSnmpReadParams readParams)
	{
		BStatusValue writeValue = updateProxy.getWriteValue();
		
		// Boxed to Integer so List.contains compares by value against the stored ordinals.
		Integer snmpDataType = readParams.getDataType().getOrdinal();
        SnmpObject result = null;
		if (numericPointTypes.contains(snmpDataType)) {
			Long longValue = getWriteLong(writeValue);
			if (longValue != null) {
				switch (snmpDataType) {
				case 1:
					result = SnmpObject.makeCounter32(longValue);
					break;
				case 2:
					result = SnmpObject.makeCounter64(longValue);
					break;
				case 3:
					result = SnmpObject.makeGauge32(longValue);
					break;
				case 4:
					result = SnmpObject.makeInteger(longValue);
					break;
				case 8:
					result = SnmpObject.makeTimeTicks(longValue);
					break;
				case 9:
					result = SnmpObject.makeUInteger32(longValue);
					break;
				default:
					result = null;
					break;
				}
			}
		}	
		else if (stringPointTypes.contains(snmpDataType)) {
			String stringValue = getWriteString(writeValue);
			//we can't write nulls
			if (stringValue != null) {
				switch(snmpDataType) {
					case 0:
						result = SnmpObject.makeBitString(stringValue);
						break;
					case 5:
						result = SnmpObject.makeIPAddress(stringValue);
						break;
					case 6:
						result = SnmpObject.makeObjectIdentifier(stringValue);
						break;
					case 7:
						result = SnmpObject.makeOctetString(stringValue);
						break;
					default:
						result = null;
						break;
				} 
        	}
        }
		else {
			// Unsupported types are only logged; the null result is left for the caller to handle.
			EnvironetLogging.coreWarning(updateProxy, "Unsupported snmp data type: " + snmpDataType);
			result = null;
		}		
		
		return result;
   	}
	                         
	                         
    private static CommunicationInterface getComInterface(String key) {
    	return comMap.get(key);
    }
    
    /**
     * The key is the UUID of the device behind the request that owns this device id; the request
     * must be a read, ping or write request, and its source must contain a proxy ext or a device.
     */
    private static String comMapKey(BEnvironetSnmpDeviceId deviceId) {
    	
    	BComplex request = deviceId.getParent();
    	   
     	boolean isRead = (request instanceof BEnvironetSnmpReadRequest);
     	boolean isPing = (request instanceof BEnvironetSnmpPingRequest); 
     	boolean isWrite = (request instanceof BEnvironetSnmpWriteRequest);
     	
     	if (!isRead && !isPing && !isWrite) {
    		String type = (request == null ? "null" : request.getClass().getName());
    		String mess = String.format("Comm error: unsupported request type %s for deviceId: %s", type, generateParamString(deviceId));
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
    	}
    	 
    	BDevice device = null;
    	Object[] source = null;
    	
    	if (isRead) {	
    		source = ((BEnvironetSnmpReadRequest) request).getReadableSource();
    	}  
     	else if (isPing) {	
        	source = ((BEnvironetSnmpPingRequest) request).getPingableSource();
     	}
     	else {
     		source = ((BEnvironetSnmpWriteRequest) request).getWritableSource();
     	}
    	
    	// The first source entry that is a proxy ext or a device wins; other entries are skipped.
    	if (source != null) {  
    		for (Object s : source) {		
    			if (s instanceof BProxyExt) {
    				device = ((BProxyExt) s).getDevice();
    				break;
    			}
    			else if (s instanceof BDevice) {
    				device = (BDevice) s;

    				break;
    			}
    		}    			
        }
    	    	
    	if (device == null) {

    		String reqType = (isRead ? "Read" : (isPing ? "Ping" : "Write"));
    		String mess = String.format("Comm error: device not found for %s request on deviceId: %s", reqType, generateParamString(deviceId));
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
    	}
    	

    	BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
    	// A missing, null or blank UUID, such as "  ", stops the request, because every device
    	// must have a distinct non-empty key.
    	if (deviceData == null || deviceData.getUuid() == null  || deviceData.getUuid().trim().isEmpty()) {
    		// The error names the device by slot path, then by name, then by its SNMP parameters.
    		String name = (device.getSlotPath() == null ? device.getName() : device.getSlotPath().toString());
    		name = (name == null ? generateParamString(deviceId) : name);
    		String mess = "Comm error: uuid not defined for device: " + name;
			EnvironetLogging.coreError(CommunicationInterface.class, mess);
			throw new RuntimeException(mess);
    		
    	}
    	
    	return deviceData.getUuid();
    	     
    }
    
    private static void putComInterface(String key, CommunicationInterface comInterface) {
    	comMap.put(key, comInterface);
    }

    private static void removeComInterface(String key) {
    	CommunicationInterface old = comMap.remove(key);
    	if (old != null) {
    		old.close();
    	}
    }
  
    /**
     * Throws RuntimeException when comMapKey cannot find a request type, device or UUID; otherwise
     * returns a cached or newly built wrapper, which may be invalid if opening failed.
     */
    public static CommunicationInterface obtainInterface(BEnvironetSnmpDeviceId deviceId) {
         	
    	String key = comMapKey(deviceId);
    	CommunicationInterface iFace = null;
    	
    	iFace = getComInterface(key);
    	// A changed IP or SNMP config closes and evicts the old wrapper so the next step opens one
    	// with the new parameters.
    	if (iFace != null && !iFace.paramMatch(deviceId)) {

    		removeComInterface(key);
    		iFace = null;
    	}
    	
    	if (iFace == null) {
    		iFace = new CommunicationInterface(deviceId);
    		putComInterface(key, iFace);
    	}

    	return iFace;
    }
    
    /**
     * Closes the cached wrapper but keeps it in the map, so later reads with openIfClosed reopen
     * it on the same instance; null or unknown UUIDs are ignored.
     */
    public static void closeInterface(String deviceUuid) {
    	
    	if (deviceUuid != null) {
    		CommunicationInterface iFace = getComInterface(deviceUuid);
    		if (iFace != null) {
    			iFace.close();
    		}
    	}
    }
	               
}
