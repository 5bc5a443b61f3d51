// Stand-in of a PDU's SNMP agent, written for this project from what the web application's
// SnmpClient and the station's SNMP driver read: GET, GETNEXT, GETBULK (and so walks) and SET over
// UDP, SNMP v1 and v2c by community and v3 by one USM user.
package standin.device;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent of one {@link Pdu}, listening on its address and the given UDP port. It serves:
 * <ul>
 * <li>MIB-2 system (1.3.6.1.2.1.1): sysDescr, sysObjectID (the PDU's, a product of enterprise
 * 1.3.6.1.4.1.21239), sysUpTime, sysContact, sysName, sysLocation; sysContact, sysName and
 * sysLocation are writable;</li>
 * <li>MIB-2 interfaces (1.3.6.1.2.1.2): ifNumber and one row of ifTable (ifIndex, ifDescr "eth0",
 * ifType ethernetCsmacd, ifMtu, ifSpeed, ifPhysAddress = the PDU's MAC);</li>
 * <li>under the enterprise 1.3.6.1.4.1.21239.2.1: product title (.1.0), firmware version (.2.0),
 * friendly name (.3.0), MAC address as text (.4.0); and the stand-in's own sensor table
 * 1.3.6.1.4.1.21239.2.2.1.&lt;column&gt;.1: index (.1), serial number (.2), name (.3), available
 * (.4, 1), temperature in tenths of a degree Celsius (.5), relative humidity in percent (.6).</li>
 * </ul>
 * Temperature and humidity change with every read (see {@link Pdu#getTemperature()}). A request with a
 * community other than the PDU's read or write community (for SET, its write community) gets no answer, as from a real
 * agent; v3 requests need the PDU's USM user (SHA, and AES-128 when a privacy password is set).
 */
public class SnmpAgent implements CommandResponder {

    public static final String ENTERPRISE = "1.3.6.1.4.1.21239";
    private static final OID SYS_CONTACT = new OID("1.3.6.1.2.1.1.4.0");
    private static final OID SYS_LOCATION = new OID("1.3.6.1.2.1.1.6.0");

    private final Pdu pdu;
    private final InetAddress address;
    private final int port;
    private Snmp snmp;
    private final java.util.Set<String> users = new java.util.HashSet<>();

    public SnmpAgent(Pdu pdu, int port) {
        this.pdu = pdu;
        this.address = pdu.getAddress();
        this.port = port;
    }

    public synchronized void start() throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address, port));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        // a USM of this agent's own, not the JVM-wide SecurityModels, so agents and clients in one
        // JVM keep their users apart
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID(
                new OctetString(pdu.getName() + "@" + address.getHostAddress()))), 0);
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        SecurityProtocols.getInstance().addDefaultProtocols();
        snmp = new Snmp(dispatcher, transport);
        addUsers();
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public synchronized void stop() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // closing anyway
            }
            snmp = null;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * The PDU's v3 users (read, write and trap roles of its SNMP settings) as USM users; a user is
     * added again when its settings change.
     */
    private synchronized void addUsers() {
        for (String role : new String[] { "read", "write", "trap" }) {
            String user = pdu.text("conf/snmp/v3Users/" + role + "/username");
            String authPassword = pdu.text("conf/snmp/v3Users/" + role + "/authPassword");
            String privPassword = pdu.text("conf/snmp/v3Users/" + role + "/privPassword");
            String key = user + "\n" + authPassword + "\n" + privPassword;
            if (user.isEmpty() || users.contains(key)) {
                continue;
            }
            users.add(key);
            boolean auth = !authPassword.isEmpty();
            boolean priv = auth && !privPassword.isEmpty();
            snmp.getUSM().addUser(new OctetString(user), new UsmUser(new OctetString(user),
                    auth ? AuthSHA.ID : null, auth ? new OctetString(authPassword) : null,
                    priv ? PrivAES128.ID : null, priv ? new OctetString(privPassword) : null));
        }
    }

    /**
     * Everything the agent serves now, in OID order.
     */
    TreeMap<OID, Variable> mib() {
        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString(pdu.text("sys/model") + " " + pdu.text("sys/version")
                + " power distribution unit (stand-in)"));
        mib.put(new OID("1.3.6.1.2.1.1.2.0"), new OID(pdu.getSysObjectId()));
        mib.put(new OID("1.3.6.1.2.1.1.3.0"), new TimeTicks(pdu.getUpTimeTicks() & 0xFFFFFFFFL));
        mib.put(SYS_CONTACT, new OctetString(pdu.text("conf/contact/contactName")));
        mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(pdu.text("conf/system/hostname")));
        mib.put(SYS_LOCATION, new OctetString(pdu.text("conf/contact/location")));
        mib.put(new OID("1.3.6.1.2.1.2.1.0"), new Integer32(1));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.1.1"), new Integer32(1));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.2.1"), new OctetString("eth0"));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.3.1"), new Integer32(6));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.4.1"), new Integer32(1500));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.5.1"), new Gauge32(100000000L));
        mib.put(new OID("1.3.6.1.2.1.2.2.1.6.1"), OctetString.fromHexString(pdu.getMac(), ':'));
        mib.put(new OID(ENTERPRISE + ".2.1.1.0"), new OctetString(pdu.text("sys/model")));
        mib.put(new OID(ENTERPRISE + ".2.1.2.0"), new OctetString(pdu.text("sys/version")));
        mib.put(new OID(ENTERPRISE + ".2.1.3.0"), new OctetString(pdu.text("conf/system/label")));
        mib.put(new OID(ENTERPRISE + ".2.1.4.0"), new OctetString(pdu.getMac()));
        String sensor = ENTERPRISE + ".2.2.1.";
        mib.put(new OID(sensor + "1.1"), new Integer32(1));
        mib.put(new OID(sensor + "2.1"), new OctetString(pdu.text("sys/serialNumber") + "-T1"));
        mib.put(new OID(sensor + "3.1"), new OctetString(pdu.text("conf/system/label") + " inlet"));
        mib.put(new OID(sensor + "4.1"), new Integer32(1));
        mib.put(new OID(sensor + "5.1"), new Integer32((int) Math.round(pdu.getTemperature() * 10)));
        mib.put(new OID(sensor + "6.1"), new Integer32((int) Math.round(pdu.getHumidity())));
        return mib;
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        if (request == null) {
            return;
        }
        addUsers(); // users set through the HTTP API since the last request
        int type = request.getType();
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        // Only v1 and v2c requests are checked against the communities. USM requests go on to
        // every operation, SET included, whatever role their user has. SNMP's view-based access
        // control would limit each user to its own views.
        if (event.getSecurityModel() != SecurityModel.SECURITY_MODEL_USM) {
            String community = new String(event.getSecurityName());
            // the write community reads too, as on a real agent
            if (!community.equals(pdu.text("conf/snmp/writeCommunity")) && (type == PDU.SET || !community.equals(pdu.text("conf/snmp/readCommunity")))) {
                return; // a real agent stays silent (and would count snmpInBadCommunityNames)
            }
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        List<VariableBinding> asked = new ArrayList<>(request.getVariableBindings());
        List<VariableBinding> answer = new ArrayList<>();
        TreeMap<OID, Variable> mib = mib();
        switch (type) {
            case PDU.GET:
                for (int i = 0; i < asked.size(); i++) {
                    OID oid = asked.get(i).getOid();
                    Variable value = mib.get(oid);
                    if (value == null) {
                        if (v1) {
                            error(response, PDU.noSuchName, i);
                            break;
                        }
                        value = mib.ceilingKey(oid) != null && mib.ceilingKey(oid).startsWith(oid.trim())
                                || mib.floorKey(oid) != null && oid.startsWith(mib.floorKey(oid).trim())
                                ? Null.noSuchInstance : Null.noSuchObject;
                    }
                    answer.add(new VariableBinding(oid, value));
                }
                break;
            case PDU.GETNEXT:
                for (int i = 0; i < asked.size(); i++) {
                    Map.Entry<OID, Variable> next = mib.higherEntry(asked.get(i).getOid());
                    if (next == null) {
                        if (v1) {
                            error(response, PDU.noSuchName, i);
                            break;
                        }
                        answer.add(new VariableBinding(asked.get(i).getOid(), Null.endOfMibView));
                    } else {
                        answer.add(new VariableBinding(next.getKey(), next.getValue()));
                    }
                }
                break;
            case PDU.GETBULK:
                int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), asked.size()));
                int repetitions = Math.max(0, request.getMaxRepetitions());
                for (int i = 0; i < nonRepeaters; i++) {
                    answer.add(next(mib, asked.get(i).getOid()));
                }
                List<OID> cursors = new ArrayList<>();
                for (int i = nonRepeaters; i < asked.size(); i++) {
                    cursors.add(asked.get(i).getOid());
                }
                for (int r = 0; r < repetitions && !cursors.isEmpty(); r++) {
                    boolean allEnded = true;
                    for (int c = 0; c < cursors.size(); c++) {
                        VariableBinding vb = next(mib, cursors.get(c));
                        answer.add(vb);
                        cursors.set(c, vb.getOid());
                        allEnded &= vb.getVariable().getSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW;
                    }
                    if (allEnded) {
                        break;
                    }
                }
                break;
            case PDU.SET:
                for (int i = 0; i < asked.size(); i++) {
                    VariableBinding vb = asked.get(i);
                    // Each binding is written as soon as it is checked, so bindings before a
                    // failing one stay set. SNMP's rule is that a SET applies all of its bindings
                    // or none.
                    if (!set(vb)) {
                        error(response, mib.containsKey(vb.getOid()) ? PDU.notWritable
                                : v1 ? PDU.noSuchName : PDU.noAccess, i);
                        break;
                    }
                    answer.add(vb);
                }
                break;
            default:
                return;
        }
        if (response.getErrorStatus() != PDU.noError) {
            answer = asked;
        }
        response.setVariableBindings(answer);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println(pdu.getName() + ": SNMP answer failed: " + e);
        }
    }

    private static VariableBinding next(TreeMap<OID, Variable> mib, OID oid) {
        Map.Entry<OID, Variable> next = mib.higherEntry(oid);
        return next == null ? new VariableBinding(oid, Null.endOfMibView)
                : new VariableBinding(next.getKey(), next.getValue());
    }

    private static void error(PDU response, int status, int index) {
        response.setErrorStatus(status);
        response.setErrorIndex(index + 1);
    }

    private boolean set(VariableBinding vb) {
        // A value that is not an OctetString fails here. It is answered notWritable for a served
        // OID, or noSuchName or noAccess otherwise. An SNMPv2 agent answers wrongType for a value
        // of the wrong type.
        if (!(vb.getVariable() instanceof OctetString)) {
            return false;
        }
        String value = vb.getVariable().toString();
        if (vb.getOid().equals(SYS_CONTACT)) {
            pdu.set("conf/contact/contactName", value);
        } else if (vb.getOid().equals(new OID("1.3.6.1.2.1.1.5.0"))) {
            pdu.set("conf/system/hostname", value);
        } else if (vb.getOid().equals(SYS_LOCATION)) {
            pdu.set("conf/contact/location", value);
        } else {
            return false;
        }
        return true;
    }
}
