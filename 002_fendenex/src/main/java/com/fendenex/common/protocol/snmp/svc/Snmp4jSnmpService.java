/*
 * Wraps the SNMP4J library to send SNMP v1, v2c and v3 get, get-next, set, subtree-walk, trap and
 * inform requests to one agent. The constructor builds a community or user target from SnmpConfig,
 * then an Snmp session listening on a UDP, TCP or TLS transport. Confirmed requests pass through
 * checkSessionConnection, createPDU, sendRequest and checkResponse, which turns timeouts, report
 * PDUs and error statuses into SnmpRequestException subclasses. The session, target, timeout and
 * registered USM user name are instance state shared by every call, and closeConnection nulls the
 * session and target so later requests fail with IOException. A walk hands requests to TreeUtils
 * and blocks until a listener signals that the subtree is complete.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.snmp4j.smi.TimeTicks;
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
	 * These are OIDs an agent may return in a report PDU. getReportMessage matches a report's
	 * first OID, with its trailing zero component removed, against these constants to pick a
	 * readable message.
	 */
	private static final String usmStatsUnsupportedSecLevels = "1.3.6.1.6.3.15.1.1.1"; // Snmp V3 Security Level wrong
	private static final String usmStatsNotInTimeWindows     = "1.3.6.1.6.3.15.1.1.2"; // Packet reported received outside of allowed time window
	private static final String usmStatsUnknownUserNames     = "1.3.6.1.6.3.15.1.1.3"; // Snmp V3 user name wrong
	private static final String usmStatsUnknownEngineIDs     = "1.3.6.1.6.3.15.1.1.4"; // Snmp Engine ID wrong.
	private static final String usmStatsWrongDigests         = "1.3.6.1.6.3.15.1.1.5"; // Snmp V3 auth password wrong
	private static final String usmStatsDecryptionErrors     = "1.3.6.1.6.3.15.1.1.6"; // Snmp V3 auth decryption error.

	/**
	 * Host part of the agent address. setTargetAddress and getAddressUrl combine it with the
	 * transport and port from params.
	 */
	private final String ipAddress;
	private final SnmpConfig params;

	/**
	 * Set by the constructor and nulled by closeConnection. checkSessionConnection refuses
	 * requests while either this or target is null.
	 */
	private Snmp snmpSession;
	private Target target;
	/**
	 * Copied into the target by createTarget, so the constructor must assign it first.
	 * setSocketTimeout replaces it later.
	 */
	private long timeout;

	static {
		// Allow parsing of SNMP messages with sequence length encoded in more bytes than really required.
		BER.setCheckSequenceLength(false);
		// These settings are static library state, so they apply to every Snmp instance in the
		// JVM, not only this class. Registering Priv3DES here is what lets the TRIPLE_DES choice
		// in get4jPrivacy resolve to a known protocol.
		CounterSupport.getInstance().addCounterListener(new DefaultCounterListener());
		SecurityProtocols.getInstance().addDefaultProtocols();
		SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
		SNMP4JSettings.setAllowSNMPv2InV1(true);
	}

	/**
	 * Only createPDU reads these two fields, and only for v3 scoped PDUs. With contextEngineID
	 * left null no engine ID is set, and the context name is an empty OctetString.
	 */
	private OctetString contextEngineID = null;
	private OctetString contextName = new OctetString();
	/**
	 * Security name of the USM user added by addUsmUser, so it stays null unless the version is
	 * V3. closeConnection uses it to remove that user before closing the session.
	 */
	private OctetString userName = null;

	Snmp4jSnmpService(final String ipAddress, final SnmpConfig params) throws IOException {
		this.ipAddress = ipAddress;
		this.params = params;

		// The timeout must be set before createTarget runs. The session is then created from the
		// target's address so that its transport class matches the address class.
		this.timeout = params.getTimeout();

		this.target = createTarget(params);
		this.snmpSession = createSnmpSession(target.getAddress(), params);
	}

	@Override
	public void setSocketTimeout(final int socketTimeout) {
		// After closeConnection the target is null, so only the stored value changes and no later
		// request can use it.
		this.timeout = socketTimeout;
		if (target != null)
			target.setTimeout(timeout);
	}

	@Override
	public void closeConnection() throws IOException {
		// A second call finds the session null and does nothing.
		if (snmpSession != null) {
			if (userName != null)
				snmpSession.getUSM().removeAllUsers(userName);
			snmpSession.close();
			snmpSession = null;
			target = null;
		}
	}

	@Override
	public SnmpVarBindList getMIBEntry(final String itemID) throws IOException, SnmpGetException {
		// The single OID is wrapped in an array so it shares the multi-OID path. The result holds
		// the agent's bindings in response order.
		final String[] itemIDArray = new String[1];
		itemIDArray[0] = itemID;
		return processRequest("getMIBEntry", itemIDArray, PDU.GET);
	}

	@Override
	public SnmpVarBindList getMIBEntry(final String[] itemID) throws IOException, SnmpGetException {
		return processRequest("getMIBEntry", itemID, PDU.GET);
	}

	@Override
	public SnmpVarBindList getNextMIBEntry(final String itemID) throws IOException, SnmpGetException {
		// makeStrArray turns a null id into an empty array rather than an array holding null.
		final String[] itemIDArray = makeStrArray(itemID);
		return processRequest("getNextMIBEntry", itemIDArray, PDU.GETNEXT);
	}

	@Override
	public SnmpVarBindList setMIBEntry(final String itemID, final SnmpObject newValue)	throws IOException, SnmpSetException {
		final String[] itemIDArray = makeStrArray(itemID);
		// processSetRequest pairs each OID with the value at the same index.
		final SnmpObject[] newValueArray = new SnmpObject[1];
		newValueArray[0] = newValue;
		return processSetRequest("setMIBEntry", itemIDArray, newValueArray);
	}

	@Override
	public SnmpVarBindList setMIBEntry(final String[] itemID, final SnmpObject[] newValue) throws IOException, SnmpSetException {
		// Values are read by index up to itemID.length, so newValue needs at least that many
		// entries.
		return processSetRequest("setMIBEntry", itemID, newValue);
	}

	@Override
	public SnmpVarBindList retrieveMIBTable(final String baseID)
			throws IOException, SnmpGetException {

		// Only the type and the first OID of this seed PDU are used by walk.
		final int pduType = PDU.GETNEXT;
		final PDU pdu = createPDU(target, pduType);
		final OID oid = new OID(baseID);
		pdu.add(new VariableBinding(oid));
		// Bindings are keyed by OID string, so an OID returned twice keeps only its last binding.
		final HashMap<String, VariableBinding> walkResult = new HashMap<String, VariableBinding>();
		walk(snmpSession, pdu, target, walkResult);

		// The TreeMap orders by string, not by numeric sub-identifier. For example
		// "1.3.6.1.2.1.2.2.1.10.1" sorts before "1.3.6.1.2.1.2.2.1.2.1".
		return new SnmpVarBindList(new TreeMap<String, VariableBinding>(walkResult).values());
	}

	@Override
	public void sendV1Trap(final SnmpV1TrapParameters trapParams, final SnmpVarBindList oidList)	throws IOException {
		final String func = "sendV1Trap";
		checkSessionConnection(func);
		final int pduType = PDU.V1TRAP;
		final PDU pdu = createPDU(target, pduType);
		// createPDU returns a PDUv1 for V1TRAP on any non-v3 target, which is what this cast
		// expects.
		final PDUv1 trapPdu = (PDUv1) pdu;
		setV1TrapParams(trapPdu, trapParams);
		for (VariableBinding vb : oidList.getBindings()) {
			trapPdu.add(vb);
		}
		// No response is awaited: the null listener and null handle make this a one-way send, so
		// no checkResponse step follows.
		snmpSession.send(pdu, target, null, null);
	}

	@Override
	public void sendTrap(final SnmpVarBindList oidList) throws IOException {
		final String func = "sendTrap";
		checkSessionConnection(func);
		final int pduType = PDU.TRAP;
		final PDU pdu = createPDU(target, pduType);
		for (VariableBinding vb : oidList.getBindings()) {
			pdu.add(vb);
		}
		// Same one-way send as the v1 trap, with the bindings added in list order.
		snmpSession.send(pdu, target, null, null);
	}

	@Override
	public SnmpVarBindList sendInform(final SnmpVarBindList oidList)
			throws IOException, IllegalArgumentException, SnmpRequestException {
		final String func = "sendInform";
		checkSessionConnection(func);
		// The session check runs first, so a closed service reports IOException even for a v1
		// inform.
		if (params.getSnmpVersion() == SnmpVersion.V1)
			throw new IllegalArgumentException("SNMP Inform message is not supported in version 1");
		final int pduType = PDU.INFORM;
		final PDU pdu = createPDU(target, pduType);
		for (VariableBinding vb : oidList.getBindings()) {
			pdu.add(vb);
		}
		// This string only labels error messages. The bindings sent do not depend on it.
		String oid = "[None sent]";
		if (oidList.size() > 0) {
			oid = oidList.getOidAt(0);
		}
		// An inform is confirmed, so the reply goes through checkResponse. A timeout, report or
		// non-zero error status becomes SnmpRequestException.
		final ResponseEvent response = sendRequest(pdu, target);
		final PDU responsePDU = checkResponse(func, response, target, oid);
		return new SnmpVarBindList((List<VariableBinding>) responsePDU.getVariableBindings());
	}

	@Override
	public void sendTrap(final SnmpVarBindList oidList, final long timestamp) throws IOException {
		// withNotificationHeader throws IllegalArgumentException when no snmpTrapOID.0 is given
		// and the other bindings share no prefix, and then nothing is sent.
		sendTrap(withNotificationHeader(oidList, timestamp));
	}

	@Override
	public SnmpVarBindList sendInform(final SnmpVarBindList oidList, final long timestamp)
			throws IOException, IllegalArgumentException, SnmpRequestException {
		return sendInform(withNotificationHeader(oidList, timestamp));
	}

	/**
	 * A new list: sysUpTime.0 with the timestamp, snmpTrapOID.0, then the caller's other bindings
	 * in their order. TimeTicks are 32 bits unsigned and wrap, so only the low 32 bits of the
	 * timestamp are sent. A sysUpTime.0 binding of the caller is dropped in favour of the
	 * timestamp; the caller's first snmpTrapOID.0 binding is kept as the notification OID.
	 */
	static SnmpVarBindList withNotificationHeader(final SnmpVarBindList oidList, final long timestamp) {
		VariableBinding trapOid = null;
		final List<VariableBinding> others = new ArrayList<VariableBinding>();
		if (oidList != null && oidList.getBindings() != null) {
			for (VariableBinding vb : oidList.getBindings()) {
				// Any snmpTrapOID.0 after the first is dropped entirely; it is not moved into
				// others.
				if (SnmpConstants.snmpTrapOID.equals(vb.getOid())) {
					if (trapOid == null) {
						trapOid = vb;
					}
				} else if (!SnmpConstants.sysUpTime.equals(vb.getOid())) {
					others.add(vb);
				}
			}
		}
		if (trapOid == null) {
			// With no explicit trap OID, one is derived from the remaining bindings. An empty
			// remainder makes sharedParentOid throw.
			trapOid = new VariableBinding(SnmpConstants.snmpTrapOID, sharedParentOid(others));
		}
		final Vector<VariableBinding> bindings = new Vector<VariableBinding>();
		// Example: a timestamp of 0x100000005 is sent as TimeTicks 5.
		bindings.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(timestamp & 0xFFFFFFFFL)));
		bindings.add(trapOid);
		bindings.addAll(others);
		return new SnmpVarBindList(bindings);
	}

	/**
	 * Longest prefix shared by the bindings' OIDs once each has lost its last sub-identifier. For
	 * example 1.3.6.1.4.1.9.1.3.1.1 and 1.3.6.1.4.1.9.1.3.1.14 give 1.3.6.1.4.1.9.1.3.1.
	 */
	private static OID sharedParentOid(final List<VariableBinding> bindings) {
		int[] prefix = null;
		int length = 0;
		for (VariableBinding vb : bindings) {
			final int[] oid = vb.getOid().getValue();
			// An OID with a single sub-identifier has parent length 0. That drives length to 0,
			// and the method throws.
			final int parentLength = Math.max(0, oid.length - 1);
			if (prefix == null) {
				// prefix keeps the first OID's array; only its first length entries count. A
				// single binding such as 1.3.6.1.2.1.1.5.0 yields 1.3.6.1.2.1.1.5.
				prefix = oid;
				length = parentLength;
			} else {
				int i = 0;
				// length can only shrink as each later OID is compared.
				while (i < length && i < parentLength && prefix[i] == oid[i]) {
					i++;
				}
				length = i;
			}
		}
		// An empty list leaves prefix null and throws as well.
		if (prefix == null || length == 0) {
			throw new IllegalArgumentException("No notification OID: the bindings share no OID prefix");
		}
		return new OID(Arrays.copyOf(prefix, length));
	}

	public static UsmUser makeUsmUser(final SnmpV3Config params) {
		// Use null auth and privacy params if password is not set, even if protocol is set
		OctetString authPass = null;
		if (params.getAuthPassword() != null) {
			// Protocol OIDs come from get4jAuthentication and get4jPrivacy, which give null for
			// NONE or an unset protocol.
			authPass = new OctetString(params.getAuthPassword());
		}
		OctetString privPass = null;
		if (params.getPrivacyPassword() != null) {
			privPass = new OctetString(params.getPrivacyPassword());
		}
		final OctetString userName = new OctetString(params.getUserName());
		return new UsmUser(
				userName,
				get4jAuthentication(params),
				authPass,
				get4jPrivacy(params),
				privPass);
	}

	public static int get4jSecurityLevel(final SnmpV3Config params) {

		// A null level, or any value not listed in the switch, falls back to NOAUTH_NOPRIV.
		// createTarget applies the result to the v3 target.
		int level = SecurityLevel.NOAUTH_NOPRIV;
		final SnmpV3SecurityLevel snmpV3SecurityLevel = params.getSecurityLevel();
		if (snmpV3SecurityLevel != null) {
			switch (snmpV3SecurityLevel) {
			case NO_AUTH_NO_PRIV :
				level = SecurityLevel.NOAUTH_NOPRIV;
				break;
			case AUTH_NO_PRIV :
				level = SecurityLevel.AUTH_NOPRIV;
				break;
			case AUTH_PRIV :
				level = SecurityLevel.AUTH_PRIV;
				break;
			default:
				break;
			}
		}

		return level;
	}

	private static OID get4jAuthentication(final SnmpV3Config params) {

		// Only MD5 and SHA1 map to an OID. An unset protocol or NONE yields null, meaning no
		// authentication.
		OID auth = null;
		final SnmpV3Authentication snmpV3Auth = params.getAuthProtocol();
		if (snmpV3Auth != null) {
			switch (snmpV3Auth) {
			case NONE :
				auth = null;
				break;
			case MD5 :
				auth = AuthMD5.ID;
				break;
			case SHA1 :
				auth = AuthSHA.ID;
				break;
			default:
				break;
			}
		}
		return auth;
	}

	private static OID get4jPrivacy(final SnmpV3Config params) {

		// Each listed cipher maps to its SNMP4J protocol ID. An unset protocol or NONE yields
		// null, meaning no privacy.
		OID priv = null;
		final SnmpV3Privacy snmpV3Privacy = params.getPrivacyProtocol();
		if (snmpV3Privacy != null) {
			switch (snmpV3Privacy) {
			case NONE :
				priv = null;
				break;
			case AES128 :
				priv = PrivAES128.ID;
				break;
			case AES192 :
				priv = PrivAES192.ID;
				break;
			case AES256 :
				priv = PrivAES256.ID;
				break;
			case DES :
				priv = PrivDES.ID;
				break;
			case TRIPLE_DES :
				priv = Priv3DES.ID;
				break;
			default:
				break;
			}
		}
		return priv;
	}

	private PDU createPDU(final Target target, final int pduType) {
		final PDU result;
		// A v3 target always gets a ScopedPDU, whatever the pduType. Otherwise a PDUv1 is used for
		// v1 targets and v1 traps, and a plain PDU for v2c.
		if (target.getVersion() == SnmpConstants.version3) {
			result = new ScopedPDU();
			final ScopedPDU scopedPDU = (ScopedPDU) result;
			if (contextEngineID != null) {
				scopedPDU.setContextEngineID(contextEngineID);
			}
			if (contextName != null) {
				scopedPDU.setContextName(contextName);
			}
		}
		else {
			if (pduType == PDU.V1TRAP) {
				// A new v1 trap PDU is returned on every call for V1TRAP on a non-v3 target.
				result = new PDUv1();
			}
			else if (target.getVersion() == SnmpConstants.version1) {
				result = new PDUv1();
			}
			else {
				result = new PDU();
			}
		}
		// The type must be set here because every caller, including WalkPDUFactory, relies on it.
		result.setType(pduType);
		if (pduType == PDU.GETBULK) {
			result.setMaxRepetitions(100);
			result.setNonRepeaters(0);
		}

		return result;
	}

	private Snmp createSnmpSession(final Address address, final SnmpConfig params) throws IOException {
		Object transport;

		// TlsAddress must be tested before TcpAddress because TlsAddress is a subclass of
		// TcpAddress in SNMP4J. Any other address class falls back to UDP.
		if (address instanceof TlsAddress) {
			transport = new TLSTM();
		} else if (address instanceof TcpAddress) {
			transport = new DefaultTcpTransportMapping();
		} else {
			transport = new DefaultUdpTransportMapping();
		}
		MessageDispatcher dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		final Snmp snmp = new Snmp(dispatcher);
		snmp.addTransportMapping((TransportMapping) transport);
		// The USM gets a fresh local engine ID. All three message processing models are registered
		// whatever the configured version.
		USM usm = new USM(SecurityProtocols.getInstance(),
				new OctetString(MPv3.createLocalEngineID()), 0);
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		if (params.getSnmpVersion() == SnmpVersion.V3) {
			// A v3 session needs its user in the USM before it can sign or encrypt requests.
			addUsmUser(snmp);
		}
		// listen starts the transport so that responses can be received. It comes after the
		// transport and models are registered.
		snmp.listen();
		return snmp;
	}

	private void addUsmUser(final Snmp snmp) {
		UsmUser user = makeUsmUser(params.getSnmpV3Parameters());
		// The name is recorded so that closeConnection can remove this user.
		userName =  user.getSecurityName();
		snmp.getUSM().addUser(user);
	}

	private Address getAddress(final String transportAddress)  {
		String transport = "udp";
		String transportAddress2 = transportAddress;
		// Example: "tls:agent/10161" gives transport tls and address "agent/10161". With no colon,
		// or a colon at index 0, udp is assumed.
		final int colon = transportAddress2.indexOf(':');
		if (colon > 0) {
			transport = transportAddress2.substring(0, colon);
			transportAddress2 = transportAddress2.substring(colon + 1);
		}

		// Normally snmp port is 161:
		if (transportAddress2.indexOf('/') < 0) {
			// "agent" becomes "agent/161".
			transportAddress2 = transportAddress2 + "/161";
		}

		final Address result;

		if (transport.equalsIgnoreCase("udp"))
			result = new UdpAddress(transportAddress2);
		else if (transport.equalsIgnoreCase("tcp"))
			result = new TcpAddress(transportAddress2);
		else if (transport.equalsIgnoreCase("tls"))
			result = new TlsAddress(transportAddress2);
		else
			throw new IllegalArgumentException("Unknown transport " + transport);

		return result;
	}

	private String getAddressUrl() {
		final String trans = params.getTransport().name().toLowerCase();
		final int port = params.getPort();
		final String addr = String.format("%s://%s:%d", trans, ipAddress, port);
		return addr;
	}

	// Get write community if it is set. otherwise Get read community, or an empty string if no community is set.
	private String getCommunityStr(final SnmpConfig params) {
		String communityStr = "";
		// An empty string is treated the same as an unset community.
		if (params.getWriteCommunity() != null && !params.getWriteCommunity().isEmpty()) {
			communityStr = params.getWriteCommunity();
		}
		else if (params.getReadCommunity() != null && !params.getReadCommunity().isEmpty()) {
			communityStr = params.getReadCommunity();
		}
		return communityStr;
	}

	private void setTargetAddress(final Target target, final SnmpConfig params) {
		// The enum name, lowercased, must be udp, tcp or tls, or getAddress throws. The port is
		// always appended here, so the 161 default in getAddress is not reached from this path.
		final String addrStr = params.getTransport().name().toLowerCase() + ":"
				+ ipAddress + "/" + params.getPort();

		final Address addr = getAddress(addrStr);
		if (addr instanceof TlsAddress &&
				params.getSnmpVersion() == SnmpVersion.V3) {
			// Only TLS with v3 switches to the transport security model. Other combinations keep
			// the target's default model.
			target.setSecurityModel(SecurityModel.SECURITY_MODEL_TSM);
		}
		target.setAddress(addr);
	}

	private int getSnmp4jVersion(final SnmpConfig params) {
		// Any version other than V2C or V3, including null, maps to version 1.
		int version = SnmpConstants.version1;

		if (params.getSnmpVersion() == SnmpVersion.V2C)
			version = SnmpConstants.version2c;
		else if (params.getSnmpVersion() == SnmpVersion.V3)
			version = SnmpConstants.version3;

		return version;
	}

	private int getSnmpParametersVersion(final int snmp4jSnmpVersion) {
		final int version;
		// Reverse of getSnmp4jVersion; it only supplies the version number shown in sendRequest's
		// error message.
		if (snmp4jSnmpVersion == SnmpConstants.version2c)
			version = SnmpVersion.V2C.getVersion();
		else if (snmp4jSnmpVersion == SnmpConstants.version3)
			version = SnmpVersion.V3.getVersion();
		else
			version = SnmpVersion.V1.getVersion();
		return version;
	}

	private void setV1TrapParams(final PDUv1 pdu, final SnmpV1TrapParameters trapParams) {
		// Copies the v1 trap header fields straight from trapParams onto the PDU.
		pdu.setAgentAddress(new IpAddress(trapParams.getAgentAddress()));
		pdu.setEnterprise(new OID(trapParams.getEnterpriseOID()));
		pdu.setGenericTrap(trapParams.getGenericTrapId());
		pdu.setSpecificTrap(trapParams.getSpecificTrapId());
		pdu.setTimestamp(trapParams.getTimestamp());
	}

	private Target createTarget(final SnmpConfig params) {
		Target newTarget;

		if (params.getSnmpVersion() == SnmpVersion.V3) {
			// For v3 the security name comes from the same user name that addUsmUser registers, so
			// the target and the USM user match.
			newTarget = new UserTarget();
			newTarget.setSecurityLevel(get4jSecurityLevel(params.getSnmpV3Parameters()));
			newTarget.setSecurityName(new OctetString(params.getSnmpV3Parameters().getUserName()));
		} else {
			newTarget = new CommunityTarget();
			((CommunityTarget) newTarget).setCommunity(new OctetString(
					getCommunityStr(params)));
		}

		setTargetAddress(newTarget, params);
		newTarget.setVersion(getSnmp4jVersion(params));
		newTarget.setTimeout(timeout);
		return newTarget;
	}

	// A slight wrapper around snmp4j send to catch IOExceptions and convert them to a more meaningful ones.
	private ResponseEvent sendRequest(final PDU pdu, final Target target) throws IOException {
		// The request size limit is set on the target before every send.
		target.setMaxSizeRequestPDU(65535);
		final ResponseEvent response;
		try {
			// This send is synchronous: it blocks until a reply arrives or the timeout passes. On
			// timeout the event carries a null response rather than throwing.
			response = snmpSession.send(pdu, target);
		} catch (IOException ex) {
			final String addr = getAddressUrl();
			final int version = getSnmpParametersVersion(target.getVersion());
			final String eName = ex.getClass().getSimpleName();
			final String mess = String.format("  %s sending version %d %s request to %s: %s",
					eName, version, PDU.getTypeString(pdu.getType()), addr, ex.getMessage());
			throw new IOException(mess, ex);
		}
		return response;
	}

	private void checkSessionConnection(final String func) throws IOException {
		if (snmpSession == null) {
			throw new IOException(String.format("%s: No snmp Connection", func));
		}

		if (target == null) {
			throw new IOException(String.format("%s: Snmp Target is null", func));
		}
	}

	// Checks response, and throws appropriate SnmpException if a request error
	// occurred. Returns the response PDU if the response was OK.
	private PDU checkResponse(final String func, final ResponseEvent response, final Target target, final String itemID) throws SnmpRequestException {
		final String address = getAddressUrl();
		if (response == null) {
			throw new SnmpRequestException(
					String.format("%s: timeout from %s getting oid: %s ", func, address, itemID),
					10000, 0);
		}
		if (response.getError() != null) {
			final String name = response.getError().getClass().getName();
			final String errStr = response.getError().getMessage();
			throw new SnmpRequestException(
					String.format("%s: got exception %s ('%s') from %s getting oid: %s ", func, name, errStr, address, itemID),
					0, 0);

		}
		final PDU responsePDU = response.getResponse();
		if (responsePDU == null) {
			throw new SnmpRequestException(
					String.format("%s: null response pdu from %s for oid: %s ", func, address, itemID),
					10000, 0);
		}
		if (responsePDU.getType() == PDU.REPORT) {
			final String reportMess = getReportMessage(responsePDU.getVariableBindings());
			throw new SnmpRequestException(
					String.format("%s: %s from %s for oid: %s ", func, reportMess, address, itemID),
					0, 0);
		}
		final int errorStatus = responsePDU.getErrorStatus();
		final String errorStatusText = responsePDU.getErrorStatusText();
		if (errorStatus != 0) {
			throw new SnmpRequestException(
					String.format("%s: error response %d ('%s') from %s for oid: %s ", func, errorStatus, errorStatusText, address, itemID),
					responsePDU.getErrorIndex(),
					errorStatus);
		}
		return responsePDU;
	}

	private PDU checkGetResponse(final String func, final ResponseEvent response, final Target target, final String itemID) throws SnmpGetException {

		try {
			final PDU responsePDU = checkResponse(func, response, target, itemID);
			return responsePDU;
		} catch (SnmpRequestException ex) {
			// Message, index and status are carried over unchanged so callers see a get-specific
			// type.
			throw new SnmpGetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
		}
	}

	private PDU checkSetResponse(final String func, final ResponseEvent response, final Target target, final String itemID) throws SnmpSetException {

		try {
			final PDU responsePDU = checkResponse(func, response, target, itemID);
			return responsePDU;
		} catch (SnmpRequestException ex) {
			// Same rewrap as checkGetResponse, but into SnmpSetException for set requests.
			throw new SnmpSetException(ex.getMessage(), ex.errorIndex, ex.errorStatus);
		}
	}

	private SnmpVarBindList processRequest(final String func, final String[] itemID, final int pduType) throws IOException, SnmpGetException {
		checkSessionConnection(func);
		final PDU pdu = createPDU(target, pduType);
		// All OIDs go into one PDU, so this is a single round trip. itemID[0] is used only to
		// label errors.
		for (String oidStr : itemID) {
			final OID oid = new OID(oidStr);
			pdu.add(new VariableBinding(oid));
		}

		final ResponseEvent response = sendRequest(pdu, target);
		final PDU responsePDU = checkGetResponse(func, response, target, itemID[0]);

		return  new SnmpVarBindList((List<VariableBinding>) responsePDU.getVariableBindings());
	}

	private String[] makeStrArray(final String str) {
		String[] arr;
		if (str == null) {
			arr = new String[0];
		} else {
			arr = new String[1];
			arr[0] = str;
		}
		return arr;
	}

	private SnmpVarBindList processSetRequest(final String func, final String[] itemID,
			final SnmpObject[] newValue) throws IOException, SnmpSetException {
		checkSessionConnection(func);
		final PDU pdu = createPDU(target, PDU.SET);
		for (int i = 0; i < itemID.length; i++) {
			final OID oid = new OID(itemID[i]);
			// Each value's SNMP4J variable is bound to the OID at the same index.
			final Variable variable = newValue[i].getVar();
			pdu.add(new VariableBinding(oid, variable));
		}

		final ResponseEvent response = sendRequest(pdu, target);
		final PDU responsePDU = checkSetResponse(func, response, target, itemID[0]);

		return  new SnmpVarBindList((List<VariableBinding>) responsePDU.getVariableBindings());
	}

	/**
	 * TreeUtils calls this factory for every request in a walk. Each PDU gets the seed PDU's type
	 * and the service's current target settings.
	 */
	private class WalkPDUFactory implements PDUFactory {
		private int pduType;

		public WalkPDUFactory(final int pduType) {
			this.pduType = pduType;
		}

		@Override
		public PDU createPDU(final Target target) {
			// The target argument is ignored; the PDU is always built for this service's current
			// target, so version and context follow the session. TreeUtils adds the walk's OIDs.
			return Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
		}

		@Override
		public PDU createPDU(final MessageProcessingModel mpm) {
			// The processing model argument is ignored in the same way as the target argument
			// above.
			return Snmp4jSnmpService.this.createPDU(Snmp4jSnmpService.this.target, pduType);
		}
	}

	// TreeListener interface for walk
	private static class WalkTreeListener implements TreeListener {

		/**
		 * Set by finished() and read by walk's wait loop.
		 */
		private  boolean finished;
		private  HashMap<String,VariableBinding> snapshot;
		private boolean error = false;
		private int errorStatus = 0;
		private int errorIndex = 0;
		private String errMess = "";

		public WalkTreeListener(final HashMap<String,VariableBinding> snapshot) {
			this.snapshot = snapshot;
		}

		public boolean getError() {
			return error;
		}

		public void setError(final boolean error) {
			this.error = error;
		}

		public String getErrorMess() {
			return errMess;
		}

		public void setErrorMess(final String err) {
			errMess = err;
		}

		public int getErrorStatus() {
			return errorStatus;
		}

		public void setErrorStatus(final int errorStatus) {
			this.errorStatus = errorStatus;
		}

		public int getErrorIndex() {
			return errorIndex;
		}

		public void setErrorIndex(final int errorIndex) {
			this.errorIndex = errorIndex;
		}

		@Override
		public boolean next(final TreeEvent e) {
			if (e.getVariableBindings() != null) {
				final VariableBinding[] vbs = e.getVariableBindings();
				for (VariableBinding vb : vbs) {
					if (snapshot != null) {
						// Keys are OID strings, so a repeated OID replaces the earlier binding.
						snapshot.put(vb.getOid().toString(), vb);
					}
				}
			}
			// Returning true tells TreeUtils to keep walking.
			return true;
		}

		@Override
		public void finished(final TreeEvent e) {
			if (e.getVariableBindings() != null) {
				// The final event can still carry bindings, so they are merged before the error is
				// examined.
				if (e.getVariableBindings().length > 0)
					next(e);
			}

			if (e.isError()) {
				final int status = e.getStatus();
				// -1: Timeout (this should raise a timeout exception), 2: no such name.
				if (status != 2) {
					setError(true);
					setErrorMess(e.getErrorMessage());
					setErrorStatus(e.getStatus());
					if (e.getReportPDU() != null) {
						setErrorIndex(e.getReportPDU().getErrorIndex());
					}
				}
			}
			// The flag is set before notify so that walk's loop sees it once it wakes.
			finished = true;
			synchronized (this) {
				notify();
			}
		}

		@Override
		public boolean isFinished() {
			return finished;
		}
	}

	private void walk(final Snmp snmp, final PDU request, final Target target, final HashMap<String,VariableBinding> snapshot)
			throws IOException, SnmpGetException {
		// PDUv1 has no non-repeaters field, so this step is skipped for v1.
		if (!(request instanceof PDUv1)) {
			request.setNonRepeaters(0);
		}
		OID rootOID;
		rootOID = request.get(0).getOid();
		final TreeUtils treeUtils = new TreeUtils(
				snmp,
				new WalkPDUFactory(request.getType()));
		treeUtils.setMaxRepetitions(50);
		// With lexicographic checking off, the walk does not stop when the agent returns OIDs out
		// of order.
		treeUtils.setIgnoreLexicographicOrder(true);

		final WalkTreeListener treeListener =
				new WalkTreeListener(snapshot);
		// getSubtree is started while this thread holds the listener's lock. finished() needs the
		// same lock to notify, so its signal cannot arrive before wait releases the lock. The loop
		// also covers spurious wakeups.
		synchronized (treeListener) {
			treeUtils.getSubtree(target, rootOID, null, treeListener);
			try {
				while (!treeListener.isFinished()) {
					treeListener.wait();
				}
			}
			catch (InterruptedException ex) {
				// An interrupt is recorded as an error and the thread's interrupt flag is
				// restored. The IOException check below then reports it.
				treeListener.setError(true);
				treeListener.setErrorMess("Snmp walk: Tree retrieval interrupted: " + ex.getMessage());
				Thread.currentThread().interrupt();
			}
		}

		// A status of -1 is tested before the generic error flag so that it raises the timeout
		// type instead of IOException.
		if (treeListener.getErrorStatus() == -1) {
			final String mess = String.format(
					"Snmp walk timeout: '%s', PDU '%s', Message:  %s",
					getAddressUrl(), target.toString(), treeListener.getErrorMess());
			throw new SnmpGetTimeoutException(mess, treeListener.getErrorStatus(), treeListener.getErrorIndex());
		}
		if (treeListener.getError()) {
			final String mess = String.format(
					"Error encountered during Snmp walk of '%s', PDU '%s', Message:  %s",
					getAddressUrl(), target.toString(), treeListener.getErrorMess());
			throw new IOException(mess);
		}

	}

	/**
	 * Example: ".1.3.6.1.6.3.15.1.1.4.0" loses ".0" and the leading dot, becoming
	 * "1.3.6.1.6.3.15.1.1.4", and yields the engine ID message. An OID that matches none of the
	 * constants keeps the generic message naming that OID.
	 */
	private String getReportMessage(final Vector<? extends VariableBinding> reportBindings) {
		String mess;

		if (reportBindings == null || reportBindings.isEmpty() ||
				reportBindings.get(0) == null) {
			mess = "Report PDU received, but contained no object identifier.";
		} else {
			final String oid = reportBindings.get(0).getOid().toString();
			mess = String.format("Report PDU received with oid %s", oid);

			// Strip trailing ".0" components and a leading "." so the oid can be compared to the known oids above.
			String oidNormalized = oid.trim().replaceAll("\\.0+$", "");
			if (oidNormalized.startsWith(".") && oidNormalized.length() > 1) {
				oidNormalized = oidNormalized.substring(1);
			}

			if (usmStatsDecryptionErrors.equals(oidNormalized)) {
				mess = "Decryption errors reported.";
			} else if (usmStatsNotInTimeWindows.equals(oidNormalized)) {
				mess = "Packet reported received outside of the SNMP engine's time window.";
			} else if (usmStatsUnknownEngineIDs.equals(oidNormalized)) {
				mess = String.format("Snmp Engine ID '%s' was reported as unknown.",
						snmpSession.getLocalEngineID());
			} else if (usmStatsUnknownUserNames.equals(oidNormalized)) {
				mess = String.format("Snmp v3 user '%s' was reported as unknown.",
						params.getSnmpV3Parameters().getUserName());
			} else if (usmStatsUnsupportedSecLevels.equals(oidNormalized)) {
				mess = String.format("Wrong Snmp V3 Security Level '%s' specified.",
						params.getSnmpV3Parameters().getSecurityLevel());
			} else if (usmStatsWrongDigests.equals(oidNormalized)) {
				mess = String.format("Wrong Snmp V3 auth password '%s'.",
						params.getSnmpV3Parameters().getSecurityLevel());
			}
		}
		return mess;
	}
}
