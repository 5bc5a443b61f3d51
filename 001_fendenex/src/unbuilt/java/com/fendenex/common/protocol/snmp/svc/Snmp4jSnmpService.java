/*
 * Wraps SNMP4J behind the SnmpService interface to talk to one agent at a fixed host, sending
 * gets, get-nexts, sets, subtree walks, traps and informs over UDP, TCP or TLS using SNMP v1, v2c
 * or v3. The constructor builds a Target from the SnmpConfig first, then opens an Snmp session on
 * that target's address, so both exist before any request. Each request path builds a PDU with
 * createPDU, adds bindings, sends through sendRequest and passes the reply through checkResponse,
 * which turns timeouts, reports and error statuses into exceptions. Walks run asynchronously
 * through TreeUtils, and the calling thread waits on the listener until it signals completion.
 * closeConnection clears the session and target, after which every request fails its session
 * check.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpGetTimeoutException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpConfig;
import com.fendenex.common.protocol.snmp.jaxrs.entity.SnmpV3Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.asn1.BER;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.DefaultCounterListener;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TlsAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.transport.TLSTM;
import org.snmp4j.util.PDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class Snmp4jSnmpService implements SnmpService {

	/**
	 * OIDs compared in getReportMessage against the first binding of a REPORT PDU, after trailing
	 * ".0" parts are trimmed, to choose a readable error message.
	 */
	private static final String usmStatsUnsupportedSecLevels = "1.3.6.1.6.3.15.1.1.1";

	private static final String usmStatsNotInTimeWindows 	 = "1.3.6.1.6.3.15.1.1.2";
	private static final String usmStatsUnknownUserNames 	 = "1.3.6.1.6.3.15.1.1.3";
	private static final String usmStatsUnknownEngineIDs	 = "1.3.6.1.6.3.15.1.1.4";
	private static final String usmStatsWrongDigests		 = "1.3.6.1.6.3.15.1.1.5";
	private static final String usmStatsDecryptionErrors	 = "1.3.6.1.6.3.15.1.1.6";
	
	
	/**
	 * Host part of the agent address, combined with the configured transport and port in
	 * setTargetAddress and getAddressUrl.
	 */
	private String ipAddress = null;
	
	private SnmpConfig params = new SnmpConfig();
	
	/**
	 * Session and target are both set by the constructor and both cleared by closeConnection;
	 * checkSessionConnection rejects requests when either is null.
	 */
	private Snmp snmpSession = null;

	private Target target = null;
	
	/**
	 * Milliseconds; the constructor replaces this default with the configured value before
	 * createTarget reads it.
	 */
	private long timeout = 15000;
		
	/**
	 * When null, createPDU leaves the context engine ID of v3 scoped PDUs unset; the context name
	 * defaults to an empty string.
	 */
	private OctetString contextEngineID = null;

	private OctetString contextName = new OctetString();
	
	/**
	 * Set only when a v3 user is added to the USM, so closeConnection removes users only for v3
	 * sessions.
	 */
	private OctetString userName = null;	
    

	// Initialize class, setting up settings
	
	
	static {
		// Must be set as so, to allow for indefinit length string codeing
		BER.setCheckSequenceLength(false);
		
		// Enable SNMP counter values for query reply accounting
		CounterSupport.getInstance().addCounterListener(new DefaultCounterListener());
		
		// Add the default set of Privaate Security Protocols
		SecurityProtocols.getInstance().addDefaultProtocols();
		
		// And add 3DES protocol
		SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
		
		// Allow snmp version2c V2 Trap PDUs in version1 messages
		SNMP4JSettings.setAllowSNMPv2InV1(true);
	}

	
	/**
	 * The timeout must be copied before createTarget, which applies this field to the target, and
	 * the target must exist before the session, which picks its transport from the target's
	 * address class.
	 */
	Snmp4jSnmpService(String ipAddress, SnmpConfig params) throws IOException {
		
		this.ipAddress = ipAddress;
		this.params = params;

		timeout = params.getTimeout();
		
		target = createTarget(params);
		snmpSession = createSnmpSession(target.getAddress(), params);
	}
	
	
	
	/**
	 * Applies to the current target and is kept in the field; a null target after closeConnection
	 * is skipped rather than failing.
	 */
	@Override
	public void setSocketTimeout(int timeout) {
		
		// Update the timeout to apply to all session connects.
		this.timeout = timeout;
		
		// Update current target
		if (target != null)
			target.setTimeout(timeout);
		
	}



	/**
	 * Removes this session's v3 user from the USM before closing, then nulls session and target so
	 * a second call does nothing and later requests throw IOException.
	 */
	@Override
	public void closeConnection() throws IOException {
		
		if (snmpSession != null) {
			if (userName != null)
				snmpSession.getUSM().removeAllUsers(userName);
			
			snmpSession.close();
			
			snmpSession = null;
			target = null;
		}
	}

	
	/**
	 * Single-OID get; the OID is wrapped in an array so the shared request path handles both
	 * overloads.
	 */
	@Override
	public SnmpVarBindList getMIBEntry(String oid) throws IOException, SnmpGetException {
		
		return processRequest("getMIBEntry", new String[] {oid}, PDU.GET);
	}

	
	@Override
	public SnmpVarBindList getMIBEntry(String[] oids) throws IOException, SnmpGetException {
		
		return processRequest("getMIBEntry", oids, PDU.GET);
	}

	
	/**
	 * A null OID becomes an empty array through makeStrArray rather than an array holding null.
	 */
	@Override
	public SnmpVarBindList getNextMIBEntry(String oid) throws IOException, SnmpGetException {
		
		return processRequest("getNextMIBEntry", makeStrArray(oid), PDU.GETNEXT);
	}


	/**
	 * The value is paired with the OID by index in processSetRequest.
	 */
	@Override
	public SnmpVarBindList setMIBEntry(String oid, SnmpObject object) throws IOException, SnmpSetException {
		
		return processSetRequest("setMIBEntry", makeStrArray(oid), new SnmpObject[] {object});
	}

	
	@Override
	public SnmpVarBindList setMIBEntry(String[] oids, SnmpObject[] objects) throws IOException, SnmpSetException {
		
		return processSetRequest("setMIBEntry", oids, objects);
	}

	// Returns all of the rows in a particular table.

	@Override
	public SnmpVarBindList retrieveMIBTable(String tableOID)
	    throws SnmpGetException, IOException {
		
		// The table OID is the walk's root; walk reads it back from this first binding and hands
		// it to TreeUtils.
		PDU pdu = createPDU(target, PDU.GETNEXT);
		OID oid = new OID(tableOID);
		pdu.add(new VariableBinding(oid));
		
		// Keyed by OID string, so a binding returned twice keeps only the last one seen.
		HashMap<String, VariableBinding> snapshot = new HashMap<>();
		
		walk(snmpSession, pdu, target, snapshot);
		// TreeMap orders rows by string comparison of the OIDs, not numeric order; for example
		// "1.3.6.1.2.1.2.2.1.10" sorts before "1.3.6.1.2.1.2.2.1.2".
		return new SnmpVarBindList(new TreeMap<String, VariableBinding>(snapshot).values());
	}



	/**
	 * Send an SnmpTrap on this proxies behalf.
	 */
	@Override
	public void sendV1Trap(SnmpV1TrapParameters trapParam, SnmpVarBindList varBindList) throws IOException {

		String testString = "sendV1Trap";
		checkSessionConnection(testString);

		// createPDU returns a PDUv1 for V1TRAP only when the target is not v3, so the cast below
		// relies on a v1 or v2c target.
		PDU pdu = createPDU(target, PDU.V1TRAP);
		PDUv1 pduV1 = (PDUv1)pdu;

		setV1TrapParams(pduV1, trapParam);
		
		List<VariableBinding> varBindings = varBindList.getBindings();
		for (VariableBinding vb : varBindings)
			pduV1.add(vb);

		// Sent with no response listener, so the call returns without waiting for any reply from
		// the receiver.
		snmpSession.send(pdu, target, null, null);
	}

	@Override
	public void sendTrap(SnmpVarBindList varBindList) throws IOException {

		String testString = "sendTrap";
		checkSessionConnection(testString);

		// On v1 targets createPDU yields a PDUv1 carrying the NOTIFICATION type; on v3 it is a
		// scoped PDU with the session context.
		PDU pdu = createPDU(target, PDU.NOTIFICATION);

		List<VariableBinding> varBindings = varBindList.getBindings();
		for (VariableBinding vb : varBindings)
			pdu.add(vb);

		snmpSession.send(pdu, target, null, null);
	}

	@Override
	public SnmpVarBindList sendInform(SnmpVarBindList varBindList)
	    throws IOException, IllegalArgumentException, SnmpRequestException {

		String operation = "sendInform";
		checkSessionConnection(operation);

		// Throw a IllegalArgumentException if version is 1
		if (params.isVersion1())
			throw new IllegalArgumentException("SNMP Inform message is not supported in version 1");

		PDU pdu = createPDU(target, PDU.INFORM);

		List<VariableBinding> varBindings = varBindList.getBindings();
		for (VariableBinding vb : varBindings)
			pdu.add(vb);

		// The first OID is used only to label error messages from checkResponse; an empty list is
		// labelled "[None sent]".
		String oid = "[None sent]";
		if (varBindList.size() > 0)
			oid = varBindList.getOidAt(0);

		// Unlike traps, an inform is sent synchronously and its acknowledgement goes through the
		// full response checks.
		ResponseEvent responseEvent = sendRequest(pdu, target);
		PDU resPdu = checkResponse(operation, responseEvent, target, oid);

		return new SnmpVarBindList((List<VariableBinding>)resPdu.getVariableBindings());
	}

 
	/**
	 * Builds the USM user from v3 settings; absent passwords stay null, and protocol OIDs come
	 * back null for NONE or for values the lookups do not recognise.
	 */
	public static UsmUser makeUsmUser(SnmpV3Config snmpV3Parameters) {

		OctetString authPassword = null;
		if (snmpV3Parameters.getAuthPassword() != null)
			authPassword =  new OctetString(snmpV3Parameters.getAuthPassword()); 
						
		OctetString privacyPassword =  null; 
		if (snmpV3Parameters.getPrivacyPassword() != null)
			privacyPassword = new OctetString(snmpV3Parameters.getPrivacyPassword());
		
		OctetString userName = new OctetString(snmpV3Parameters.getUserName());
		
		return new UsmUser(userName, get4jAuthentication(snmpV3Parameters), authPassword,
							get4jPrivacy(snmpV3Parameters), privacyPassword);
	}


	/**
	 * Defaults to NOAUTH_NOPRIV, so an unrecognised or missing level string yields a user target
	 * with no authentication or privacy rather than an error.
	 */
	public static int get4jSecurityLevel(SnmpV3Config snmpV3Params) {

		int securityLevel =  SecurityLevel.NOAUTH_NOPRIV;
		
		SnmpV3SecurityLevel level = SnmpV3SecurityLevel.lookup(snmpV3Params.getSecurityLevel());
		if (level != null) {
			switch (level) {
				case NO_AUTH_NO_PRIV:
					securityLevel = SecurityLevel.NOAUTH_NOPRIV;
					break;
		
				case AUTH_NO_PRIV:
					securityLevel = SecurityLevel.AUTH_NOPRIV ;
					break;
			
				case AUTH_PRIV:
					securityLevel = SecurityLevel.AUTH_PRIV;
					break;
			}
		}
		
		return securityLevel;
	}
	

	/**
	 * Returns null when the protocol is NONE or the lookup finds no match; only MD5 and SHA1 map
	 * to SNMP4J authentication OIDs.
	 */
	private static OID get4jAuthentication(SnmpV3Config snmpV3Params){
	
		OID authentication = null;
		
		// Use correct authentication
		SnmpV3Authentication auth = SnmpV3Authentication.lookup(snmpV3Params.getAuthProtocol());
		if (auth != null) {
			switch (auth) {
				case NONE:
					authentication = null;
					break;
					
				case MD5:
					authentication = AuthMD5.ID; 
					break;
					
				case SHA1:
					authentication = AuthSHA.ID;
					break;
			}
		}
		
		return authentication;
	}
	

	/**
	 * Returns null for NONE or an unknown value; TRIPLE_DES works only because the static block
	 * registers Priv3DES with SecurityProtocols.
	 */
	private static OID get4jPrivacy(SnmpV3Config snmpV3Params) {
		
		OID privacy = null;
		
		SnmpV3Privacy priv = SnmpV3Privacy.lookup(snmpV3Params.getPrivacyProtocol());
		if (priv != null) {
			switch (priv) {
				case NONE:
					privacy = null;
					break;
					
				case AES128:
					privacy = PrivAES128.ID;
					break;
					
				case AES192:
					privacy = PrivAES192.ID;
					break;
					
				case AES256:
					privacy = PrivAES256.ID;
					break;
					
				case DES:
					privacy = PrivDES.ID;
					break;
				
				case TRIPLE_DES:
					privacy = Priv3DES.ID;
					break;
			}
		}
		
		return privacy;
	}

	

	/**
	 * Chooses the PDU class from the target version before the request type: v3 always gets a
	 * ScopedPDU, even for V1TRAP, while V1TRAP on v2c still gets a PDUv1.
	 */
	private PDU createPDU(Target target, int pduType) {
		
		// Build the PDU matching the target version; for a getBulk request
        // also set NonRepeaters and MaxReptitions accordingly.  You may
        // tailor max-repetitions to fine-tune your agent querying.

		// set up the PDU context
		PDU pdu;

		// Every v3 request, including each request a walk issues through WalkPDUFactory, carries
		// the same context engine ID and name from the fields.
		if(target.getVersion() == SnmpConstants.version3 ){
            pdu = new ScopedPDU();
            ScopedPDU scopedPdu = (ScopedPDU)pdu;

            if (contextEngineID != null)
                scopedPdu.setContextEngineID(contextEngineID);

            if (contextName != null)
            	scopedPdu.setContextName(contextName);
        }
        else if (pduType == PDU.V1TRAP)
        	pdu = new PDUv1();
        else if (target.getVersion() == SnmpConstants.version1)
        	pdu =  new PDUv1();
        else
        	pdu = new PDU();

		// set the operator and initial variable
        pdu.setType(pduType);
        // Only GETBULK requests get repetition settings; for other types these fields stay at the
        // PDU defaults.
        if (pduType == PDU.GETBULK) {
            pdu.setMaxRepetitions(100);
            pdu.setNonRepeaters(0);
        }
        
		return pdu;
	}
	
	
	/**
	 * Picks the transport from the address class built by setTargetAddress, registers all three
	 * message processing models on one dispatcher, and starts listening only after any v3 user is
	 * in place.
	 */
	private Snmp createSnmpSession(Address address, SnmpConfig params) throws IOException {
		
		TransportMapping<?> transportMapping;
		
		// Create transport mapping and associated objects to get the right support
		
		if (address instanceof TlsAddress)
			transportMapping =  new TLSTM();
		
		else if (address instanceof TcpAddress)
			transportMapping = new DefaultTcpTransportMapping();
		
		else
			transportMapping = new DefaultUdpTransportMapping();
		
		MessageDispatcher dispatcher = new MessageDispatcherImpl();
		
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		
		Snmp snmp = new Snmp(dispatcher);
		snmp.addTransportMapping(transportMapping);

		// the USM is always added; the user is only added if V3 is being used
		OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());  
		// The USM is created for every session with a fresh local engine ID and engine boots of
		// zero; MPv3 needs it even when no v3 user is added.
		USM usm = new USM(SecurityProtocols.getInstance(), localEngineID, 0); 
		dispatcher.addMessageProcessingModel(new MPv3(usm));

		if (params.isVersion3())
			addUsmUser(snmp);

		// Starts the transport's listening so synchronous sends can receive responses; requests
		// made before this would not see replies.
		snmp.listen();
		
		return snmp;
	}


	/**
	 * Records the user's security name so closeConnection can remove exactly this user from the
	 * USM.
	 */
	private void addUsmUser(Snmp snmp) {
			
		UsmUser user = makeUsmUser(params.getSnmpV3Parameters());
		userName = user.getSecurityName();
		
		snmp.getUSM().addUser(user);
	}

	
	/**
	 * Parses "transport:host/port"; for example "tls:host/10161" gives TlsAddress("host/10161"),
	 * while a bare "host" becomes UDP on port 161.
	 */
	private Address getAddress(String targetAddress) {

		int pos;

		String transport = "udp";

		// A colon at position zero is not taken as a transport separator, so the string keeps the
		// default transport.
		if ((pos = targetAddress.indexOf(':')) > 0) {
			transport = targetAddress.substring(0, pos);
			targetAddress = targetAddress.substring(pos + 1);
		}

		if (targetAddress.indexOf('/') < 0)
			targetAddress = targetAddress + "/161";

		// Transport names match case-insensitively; anything other than udp, tcp or tls throws
		// IllegalArgumentException.
		if (transport.equalsIgnoreCase("udp"))
			return new UdpAddress(targetAddress);
		else if (transport.equalsIgnoreCase("tcp"))
			return new TcpAddress(targetAddress);

		else if (transport.equalsIgnoreCase("tls"))
			return new TlsAddress(targetAddress);

		else
			throw new IllegalArgumentException("Unknown transport " + transport);
	}

	
	private String getAddressUrl() {
		
		String transport = params.getTransport().toLowerCase();
		int    port = params.getPort();
		
		return String.format("%s://%s:%d", transport, ipAddress, port);
	}

	
	/**
	 * The write community wins over the read community; if both are null or empty the target gets
	 * an empty community string.
	 */
	private String getCommunityStr(SnmpConfig params) {
		
		String communityStr = "";
		if ((params.getWriteCommunity() != null) && !params.getWriteCommunity().isEmpty())
			communityStr =params.getWriteCommunity();
		
		else 	if ((params.getReadCommunity() != null)  && !params.getReadCommunity().isEmpty())
			communityStr = params.getReadCommunity();

		return communityStr;		
	}
	

	/**
	 * For example transport "TCP" and port 1161 build the string "tcp:" plus the host and "/1161",
	 * which getAddress turns into a TcpAddress.
	 */
	private void setTargetAddress(Target target, SnmpConfig params) {
		
		Address address = getAddress(params.getTransport().toLowerCase() + 
										":" + ipAddress + "/" + params.getPort());
		
		// TLS with v3 switches the target to the transport security model instead of the USM.
		if (address instanceof TlsAddress && params.isVersion3())
			target.setSecurityModel(SecurityModel.SECURITY_MODEL_TSM);
		

		target.setAddress(address);
	}


	/**
	 * Any configuration that is neither version 2 nor version 3 is treated as version 1.
	 */
	private int getSnmp4jVersion(SnmpConfig params) {
		
		int version = SnmpConstants.version1;
		
		if (params.isVersion2())
			version = SnmpConstants.version2c;
		else if (params.isVersion3())
			version = SnmpConstants.version3;
		
		return version;
	}


	/**
	 * Reverse of getSnmp4jVersion, used only to print the configured version in send errors; an
	 * unrecognised value prints as V1.
	 */
	private int getSnmpPametersVersion(int version) {
		
		int param_version =  SnmpVersion.V1.getVersion();		
		if (version == SnmpConstants.version1)
			param_version =  SnmpVersion.V1.getVersion();
		
		else if (version == SnmpConstants.version2c)
			param_version =  SnmpVersion.V2C.getVersion();
		
		else if (version == SnmpConstants.version3)
			param_version =  SnmpVersion.V3.getVersion();
	
		return param_version;
	}

	
	/**
	 * Copies the v1 trap header fields; the agent address and enterprise OID strings are parsed
	 * here, so a malformed value fails before anything is sent.
	 */
	private void setV1TrapParams(PDUv1 pduV1, SnmpV1TrapParameters trapParam) {
    
		pduV1.setAgentAddress(new IpAddress(trapParam.getAgentAddress()));
		pduV1.setEnterprise(new OID(trapParam.getEnterpriseOID()));
		pduV1.setGenericTrap(trapParam.getGenericTrapId());
		pduV1.setSpecificTrap(trapParam.getSpecificTrapId());
		pduV1.setTimestamp(trapParam.getTimestamp());
		
	}
	

	/**
	 * v3 gets a UserTarget addressed by security name and level, everything else a
	 * CommunityTarget; both get the address, version and the current timeout field.
	 */
	private Target createTarget(SnmpConfig params) {

		// set version specific target properties
		if (params.isVersion3()) {
			UserTarget uTarget = new UserTarget();
			
			uTarget.setSecurityLevel(get4jSecurityLevel(params.getSnmpV3Parameters()));
			uTarget.setSecurityName(new OctetString(params.getSnmpV3Parameters().getUserName()));
			
			setTargetAddress(uTarget, params);
			uTarget.setVersion(getSnmp4jVersion(params));
			uTarget.setTimeout(timeout);

			return uTarget;
		}
		else {
			CommunityTarget cTarget = new CommunityTarget();
	
			OctetString community = new OctetString(getCommunityStr(params));

			setTargetAddress(cTarget, params);
			cTarget.setCommunity(community);
			cTarget.setVersion(getSnmp4jVersion(params));
			cTarget.setTimeout(timeout);
	
			return cTarget;
		}
	}

	
	/**
	 * Synchronous send: the call blocks until a response or the target timeout, and the event is
	 * checked afterwards by checkResponse.
	 */
	private ResponseEvent sendRequest(PDU pdu, Target target) throws IOException {
		
		ResponseEvent responseEvent = null;
		
		// Set the maximum bytes allowed in an SNMP Packet received on this target.
		target.setMaxSizeRequestPDU(65535);
		
		try {
			responseEvent = snmpSession.send(pdu, target);
		
		} catch (IOException e) {
			
			// Catch IOExceptions and give information for logging the receiver
			String targetAddress = getAddressUrl();
			int snmpVersion = getSnmpPametersVersion(target.getVersion());
			String exceptionName = e.getClass().getSimpleName();
			
			String msg = String.format("  %s sending version %d %s request to %s: %s", 
										exceptionName, snmpVersion, PDU.getTypeString(pdu.getType()), 
										targetAddress, e.getMessage());
			
			// Rewraps with the transport URL, version and PDU type in the message while keeping
			// the original exception as the cause.
			throw new IOException(msg, e);
		}

		return responseEvent;
	}


	/**
	 * Only checks that the session and target exist; it does not contact the agent.
	 */
	private void checkSessionConnection(String message) throws IOException {
		
		String addressUrl = "";
		
		if (snmpSession == null) {
			String errorMessage = String.format("%s: No snmp Connection", message);
			throw new IOException(errorMessage);
		}
	
		if (target == null) {
			String errorMessage = String.format("%s: Snmp Target is null", message);
			throw new IOException(errorMessage);
		}

	}


	// Sanity check the response to the request made
	private PDU checkResponse(String operation, ResponseEvent responseEvent, Target currentTarget, String oid) throws SnmpRequestException {
		
		String targetAddressUrl;
		
		targetAddressUrl = getAddressUrl();
			 	
		// Checks run in order: missing event, transport error, missing response PDU, REPORT PDU,
		// then non-zero error status; only a PDU passing all of them is returned.
		if (responseEvent == null) {
			String errorMessage = String.format("%s: timeout from %s getting oid: %s ",
												operation, targetAddressUrl, oid);
			throw new SnmpRequestException(errorMessage, 10000, 0);
		}
		else if (responseEvent.getError() != null) {
			String errorName = responseEvent.getError().getClass().getName();
			String errorMsg = responseEvent.getError().getMessage();
			String errorMessage = String.format("%s: got exception %s ('%s') from %s getting oid: %s ",
												operation, errorName, errorMsg, targetAddressUrl, oid);
			throw new SnmpRequestException(errorMessage, 0, 0);
		}
		
		PDU pdu = responseEvent.getResponse();
		if (pdu == null) {
			String errorMessage = String.format("%s: null response pdu from %s for oid: %s ",
												operation, targetAddressUrl, oid);
			throw new SnmpRequestException(errorMessage, 10000, 0);
		}
		 
		// A REPORT usually comes from v3 security processing; its first binding is turned into a
		// message by getReportMessage.
		if (pdu.getType() == PDU.REPORT) {
			// May return oid of error		     
			String reportError = getReportMessage(pdu.getVariableBindings());
			String errorMessage = String.format("%s: %s from %s for oid: %s ",
												operation, reportError, targetAddressUrl, oid);
			throw new SnmpRequestException(errorMessage, 0, 0);
		}
		
		else {
			int errorStatus = pdu.getErrorStatus();
			String errorStatusText = pdu.getErrorStatusText();
		
			if (errorStatus != 0) {
				String errorMessage = String.format("%s: error response %d ('%s') from %s for oid: %s ",
													operation, errorStatus, errorStatusText, targetAddressUrl, oid);
				// Error index and status from the agent are carried in the exception so callers
				// can find the failing binding.
				throw new SnmpRequestException(errorMessage, pdu.getErrorIndex(), errorStatus);
			}
		}
		
		return pdu;
	}


	/**
	 * Converts the generic request exception into the get-specific type, keeping its message,
	 * index and status.
	 */
	private PDU checkGetResponse(String operation, ResponseEvent responseEvent, Target response, String oid)
	                 		throws SnmpGetException {

		PDU pdu = null;
		
		try {
			pdu = checkResponse(operation, responseEvent, response, oid);
		
		} catch (SnmpRequestException sre) {
			throw new SnmpGetException(sre.getMessage(), sre.errorIndex, sre.errorStatus);
		}
		
		return pdu;
	}	


	/**
	 * Same conversion as checkGetResponse but into SnmpSetException for set operations.
	 */
	private PDU checkSetResponse(String operation, ResponseEvent responseEvent, Target response, String oid)
        throws SnmpSetException {

		PDU pdu = null;
		
		try {
			pdu = checkResponse(operation, responseEvent, response, oid);
		
		} catch (SnmpRequestException sre) {
			throw new SnmpSetException(sre.getMessage(), sre.errorIndex, sre.errorStatus);
		}
	
		return pdu;
	}


	/**
	 * Adds each OID with an empty value, sends one PDU for all of them, and labels errors with the
	 * first OID only.
	 */
	private SnmpVarBindList processRequest(String operation, String[] oids, int operator)
	    throws IOException, SnmpGetException {
		
		checkSessionConnection(operation);

		PDU pdu = createPDU(target, operator);
		
		for(String id : oids) {
			OID oid = new OID(id);
			pdu.add(new VariableBinding(oid));
		}
		
		ResponseEvent responseEvent = sendRequest(pdu, target);
		// Reading oids[0] here requires at least one OID in the array.
		PDU respPdu = checkGetResponse(operation, responseEvent, target, oids[0]);

		return new SnmpVarBindList((List<VariableBinding>)respPdu.getVariableBindings());
	} 


	private String[] makeStrArray(String str) {
		
		String strArray[] = null;
		
		if (str == null)
			strArray = new String[] {};
			
		else 
			strArray = new String[] {str};
		
		return strArray;
	}


	/**
	 * OIDs and objects are paired by index, so objects must hold at least as many entries as oids.
	 */
	private SnmpVarBindList processSetRequest(String operation, String[] oids, SnmpObject[] objects)
                          throws IOException, SnmpSetException {
		
		checkSessionConnection(operation);

		PDU pdu = createPDU(target, PDU.SET);

		for(int i = 0; i < oids.length; i++) {
			
			OID oid = new OID(oids[i]);
			Variable var = objects[i].getVar();
			pdu.add(new VariableBinding(oid, var));
		}
		
		ResponseEvent responseEvent = sendRequest(pdu, target);
		PDU respPdu = checkSetResponse(operation, responseEvent, target, oids[0]);
		
		return new SnmpVarBindList((List<VariableBinding>) respPdu.getVariableBindings());
	}


	/**
	 * Runs a TreeUtils subtree retrieval from the request's first OID, blocks the caller until the
	 * listener reports completion, then turns any recorded error into an exception.
	 */
	@SuppressWarnings("unused")
    private void walk(Snmp snmp, PDU requestPDU, Target target, HashMap<String, VariableBinding> snapshot)
	    throws IOException, SnmpGetException {

		OID lastOid;
		
		// v1 PDUs have no non-repeaters field in use, so it is set to zero only for other PDU
		// types.
		if(requestPDU instanceof PDUv1)
			;
		else
             requestPDU.setNonRepeaters(0);

		lastOid = requestPDU.get(0).getOid();

		String errorMessage = "";
		
		// Each walk request is built through WalkPDUFactory, which goes back to createPDU. So on
		// v3 every request carries the scoped context; TreeUtils adds the OIDs to request.
		TreeUtils utils = new TreeUtils(snmp, new WalkPDUFactory(null, requestPDU.getType()));
		
		// TreeUtils asks for 50 repetitions per bulk request, separate from the 100 createPDU sets
		// on GETBULK PDUs it builds.
		utils.setMaxRepetitions(50);
		// Keeps the walk going even if an agent returns OIDs out of increasing order.
		utils.setIgnoreLexicographicOrder(true);
		
		WalkTreeListener treeListener  = new WalkTreeListener(snapshot);
		
		// The monitor is taken before starting the walk; finished must obtain it to notify, so it
		// cannot notify before this thread is waiting.
		synchronized (treeListener) {
			utils.getSubtree(target, lastOid,  null, treeListener);

			try {
				// The listener may already have finished before waiting starts
				while (!treeListener.isFinished())
					treeListener.wait();
			
			} catch (InterruptedException ex) {
				// An interrupted wait is recorded as a listener error, so the walk reports
				// IOException and the thread's interrupt flag is restored.
				treeListener.setError(true);
				treeListener.setErrorMess("Snmp walk: Tree retrieval interrupted: " + ex.getMessage());
				Thread.currentThread().interrupt();
			}
			
		}

		// A status of -1 recorded by the listener is reported as SnmpGetTimeoutException; any
		// other recorded error is reported as IOException.
		if (treeListener.getErrorStatus()  == -1) {
				
			errorMessage = String.format("Snmp walk timeout: '%s', PDU '%s', Message:  %s",
					getAddressUrl(), target.toString(), treeListener.getErrorMess());
			
			throw new SnmpGetTimeoutException(errorMessage, treeListener.getErrorStatus(),
					treeListener.getErrorIndex());
		}
		
		else if (treeListener.getError()) {
			
			errorMessage = String.format("Error encountered during Snmp walk of '%s', PDU '%s', Message:  %s",
					getAddressUrl(), target.toString(), treeListener.getErrorMess());
			
			throw new IOException(errorMessage);
		}
	}

	
	/**
	 * Builds a message from the first binding of a REPORT PDU, replacing it with a specific text
	 * when the OID matches one of the class constants.
	 */
	private String getReportMessage(Vector<? extends VariableBinding> varBinds) {
		
		String errMsg = "";
		
		if (varBinds == null || varBinds.isEmpty() || varBinds.get(0) == null) 
			errMsg = String.format("Report PDU received, but contained no object identifier.");
		
		else {
		     String oid = varBinds.get(0).getOid().toString();
		     errMsg = String.format("Report PDU received with oid %s", oid);
			
			// Special Case for USM Statistics. Trim trailing .0 first,
		    String usmTestStr = oid.trim().replaceAll("\\.0+$", "");
		    if (usmTestStr.startsWith(".") &&  usmTestStr.length() > 1)
		    	usmTestStr =usmTestStr.substring(1);
			    
			if (usmStatsDecryptionErrors.equals(usmTestStr))
				errMsg = "Decryption errors reported.";
				
			else if (usmStatsNotInTimeWindows.equals(usmTestStr))
				errMsg = "Packet reported received outside of the SNMP engine's time window.";
			
			else if (usmStatsUnknownEngineIDs.equals(usmTestStr))
				errMsg = String.format("Snmp Engine ID '%s' was reported as unknown.", snmpSession.getLocalEngineID());
		        
			else if (usmStatsUnknownUserNames.equals(usmTestStr))
				errMsg = String.format("Snmp v3 user '%s' was reported as unknown.", params.getSnmpV3Parameters().getUserName());
		   
			else if (usmStatsUnsupportedSecLevels.equals(usmTestStr))
				errMsg = String.format("Wrong Snmp V3 Security Level [%s] specfied.", params.getSnmpV3Parameters().getSecurityLevel());
			
			else if (usmStatsWrongDigests.equals(usmTestStr))
				errMsg = String.format("Wrong Snmp V3 auth password", params.getSnmpV3Parameters().getSecurityLevel());
		}

		return errMsg;
	}
	

	
	/**
	 * Collects walk results into the caller's snapshot and records completion and error state read
	 * by walk after it wakes.
	 */
	private class WalkTreeListener implements TreeListener {

		private class WalkCounts {
			
			public int requests = 0;
			public int objects = 0;
		};

		WalkCounts counts = new WalkCounts();
		
		private HashMap<String, VariableBinding> snapshot = null;
		
		private boolean finished;

		/**
		 * Captured at construction, so the printed walk time includes everything from listener
		 * creation to the finished callback.
		 */
		final long startTime = System.nanoTime();

		private boolean error = false;
		private int errorStatus = 0;
		private int errorIndex = 0;

		private String errMess = "";

		
		public WalkTreeListener(HashMap<String, VariableBinding> snapshot) {
			this.snapshot = snapshot;
		}

		
		public boolean getError() {
			return this.error;
		}

		public void setError(boolean error) {
			this.error = error;
		}
		
		public String getErrorMess() {
			return this.errMess;
		}

		public void setErrorMess(String errMess) {
			this.errMess = errMess;
		}


		public int getErrorStatus() {
			return errorStatus;
		}

		public void setErrorStatus(int errorStatus) {
			this.errorStatus = errorStatus;
		}

		
		public int getErrorIndex() {
			return errorIndex;
		}

		public void setErrorIndex(int errorIndex) {
			this.errorIndex = errorIndex;
		}
		
		
		/**
		 * Called by TreeUtils for each batch of results; returning true asks it to continue the
		 * walk.
		 */
		@Override
		public boolean next(TreeEvent e) {
			
			counts.requests++;
			if (e.getVariableBindings() != null) {
				
				VariableBinding[] vbs = e.getVariableBindings();
				
				counts.objects += vbs.length;
				for (VariableBinding vb : vbs) {
					if (snapshot != null)
						snapshot.put(vb.getOid().toString(), vb);
				}
			}
			return true;
		}

		/**
		 * Runs once when the walk ends, possibly with a last batch of bindings, which is passed
		 * through next before the outcome is recorded.
		 */
		@Override
		public void finished(TreeEvent e) {
			
			if (e.getVariableBindings() != null &&
			                e.getVariableBindings().length > 0) 
				next(e);
			
			System.out.printf("Info: Snmp walk of %s completed:\n", getAddressUrl());
			System.out.println("   Total walk time:        " + (System.nanoTime() - startTime)/1000000 + " milliseconds");

			// A noSuchName status is not treated as an error, so a walk ending that way still
			// completes normally with whatever it collected.
			if (e.isError() && (e.getStatus() != SnmpConstants.SNMP_ERROR_NO_SUCH_NAME)) {
				setError(true);
				setErrorMess(e.getErrorMessage());
				setErrorStatus(e.getStatus());
				
				if (e.getReportPDU() != null)
					setErrorIndex(e.getReportPDU().getErrorIndex());
		
			}

			// The flag is set before notify so the waiting loop in walk sees it when it rechecks
			// the condition.
			finished = true;
			synchronized (this) {
				notify();
			}
		}

			
		public boolean isFinished() {
			return finished;
		}
	}

	
	/**
	 * Supplies PDUs to TreeUtils by delegating to the service's createPDU, so each walk request
	 * matches the service's version and v3 context.
	 */
	private class WalkPDUFactory implements PDUFactory {

		private int pduType = PDU.GET;
		private OID oid = null;
		
		public WalkPDUFactory(OID oid, int pduType) {
			this.oid = oid;
			this.pduType = pduType;
		}

		
		/**
		 * With a null OID nothing is added, leaving TreeUtils to place the OIDs it is requesting.
		 */
		private void addOid (PDU  pdu) {
			if (oid != null)
				pdu.add(new VariableBinding(oid));
		}


		
		@Override
		public PDU createPDU(Target target) {
			// The target argument is ignored; the service's own target decides the PDU class and
			// context.
			PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
			addOid(pdu);
			return pdu;
		}

		
		@Override
		public PDU createPDU(MessageProcessingModel messageProcessingModel) {
			PDU pdu = Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
			addOid(pdu);
			return pdu;
		}
	}

}
