/*
 * Tests the SNMP alarm recipient end to end. A local snmp4j trap target listens on a free UDP
 * port, and a station with an alarm service, the SNMP agent and the recipient is started once for
 * all tests. Each route call points the recipient at the target, routes an alarm and waits for the
 * PDU the target queued. The single test sends three notifications in order through the same
 * recipient and agent, so the alarm-table count of three depends on all of them.
 */
package com.fendenex.environet.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.snmp.parameters.BSnmpNotificationType;
import com.fendenex.environet.snmp.parameters.BSnmpParameters;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP alarm recipient: an alarm routed in the station reaches a trap target on
 * localhost as a v1 trap, a v2 trap or an inform, with the alarm's 14 bindings under the station
 * agent's enterprise OID, and becomes a row of the agent's alarm table.
 */
class SnmpRecipientTest {

    /**
     * Enterprise OID prefix the notifications are checked against; the alarm bindings sit under
     * ENTERPRISE.1.3.1.
     */
    private static final String ENTERPRISE = "1.3.6.1.4.1.99999";

    private static BStation station;
    private static BEnvironetSnmpAgent agent;
    private static BEnvironetSnmpRecipient recipient;
    private static Snmp target;
    private static int targetPort;
    /**
     * Filled by the target's listener thread and drained by route with a timed poll; it is static
     * and never cleared, so any extra PDU would be returned to the next route call.
     */
    private static final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // The target starts first so targetPort is known before any recipient parameters are
        // built.
        target = startTrapTarget();
        station = new BStation();
        Sys.setStation(station);
        station.getServices().add("AlarmService", new BAlarmService());
        agent = new BEnvironetSnmpAgent();
        agent.setPort(0);
        station.getDrivers().add("EnvironetSnmpAgent", agent);
        recipient = new BEnvironetSnmpRecipient();
        recipient.setSendTrap(true);
        recipient.setAddToSnmpAlarmTable(true);
        ((BAlarmService) station.getServices().get("AlarmService")).add("SnmpRecipient", recipient);
        // The agent and recipient are added before start so they start with the station.
        station.start();
    }

    @AfterAll
    static void stop() throws Exception {
        station.stop();
        Sys.setStation(null);
        target.close();
    }

    @Test
    void alarmsGoOutAsV1TrapV2TrapAndInformAndIntoTheAlarmTable() throws Exception {
        // A v1 trap has no header bindings, so header is 0; its enterprise is ENTERPRISE.1 with
        // generic trap 6, the enterprise-specific code, and specific trap 1.
        PDU v1 = route(BSnmpNotificationType.v1Trap, 1, "Door open");
        assertEquals(PDU.V1TRAP, v1.getType());
        assertEquals(new OID(ENTERPRISE + ".1"), ((PDUv1) v1).getEnterprise());
        assertEquals(6, ((PDUv1) v1).getGenericTrap());
        assertEquals(1, ((PDUv1) v1).getSpecificTrap());
        assertBindings(v1, 0, "Door open");

        // v2 notifications begin with two header bindings, sysUpTime then snmpTrapOID, so the
        // alarm bindings start at index 2 and the size is 16.
        PDU trap = route(BSnmpNotificationType.trap, 2, "Smoke");
        assertEquals(PDU.TRAP, trap.getType());
        assertEquals(SnmpConstants.sysUpTime, trap.get(0).getOid());
        assertEquals(new OID(ENTERPRISE + ".1.3.1"), trap.getVariable(SnmpConstants.snmpTrapOID));
        assertBindings(trap, 2, "Smoke");

        // An inform has the same binding layout as a v2 trap; the target sends back a response for
        // it.
        PDU inform = route(BSnmpNotificationType.inform, 2, "Leak");
        assertEquals(PDU.INFORM, inform.getType());
        assertBindings(inform, 2, "Leak");

        // One row per routed alarm, since addToSnmpAlarmTable was set in start.
        assertEquals(3, agent.getAlarmRowCount());
    }

    /** Routes an unacknowledged alarm through the default alarm class and returns the notification the target got. */
    private static PDU route(BSnmpNotificationType type, int version, String message) throws InterruptedException {
        // The parameters are rebuilt for each call so the version and notification type can change
        // between notifications.
        BSnmpParameters parameters = BSnmpParameters.makeTrap("127.0.0.1");
        parameters.setPort(targetPort);
        parameters.setSnmpVersion(version);
        recipient.setTrapRecipient(parameters);
        recipient.setNotificationType(type);
        BAlarmRecord record = new BAlarmRecord();
        record.setAlarmData(BFacets.make("msgText", message));
        ((BAlarmService) Sys.getService(BAlarmService.TYPE)).routeAlarm(record);
        // Waits up to 10 s; null means nothing arrived, and the failure names the notification's
        // tag.
        PDU pdu = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(pdu, "no " + type.getTag() + " received");
        return pdu;
    }

    /** The 14 alarm bindings at enterprise.1.3.1.N follow the header bindings; the alarm data is the 12th. */
    private static void assertBindings(PDU pdu, int header, String message) {
        // Example: a v2 trap has header 2, so 16 bindings, binding i (1 to 14) at index i+1, and
        // the message is checked at index 13, the 12th alarm binding.
        assertEquals(header + 14, pdu.size());
        for (int i = 1; i <= 14; i++) {
            assertEquals(new OID(ENTERPRISE + ".1.3.1." + i), pdu.get(header + i - 1).getOid());
        }
        assertEquals(true, pdu.get(header + 11).getVariable().toString().contains(message));
    }

    /** A trap target on 127.0.0.1 that keeps what it receives and acknowledges informs. */
    private static Snmp startTrapTarget() throws Exception {
        // Port 0 takes any free port; the real port is read after listen.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        Snmp snmp = new Snmp(dispatcher, transport);
        // Runs on the transport's listener thread, which is why received is a thread-safe queue.
        snmp.addCommandResponder((CommandResponderEvent event) -> {
            PDU pdu = event.getPDU();
            received.add(pdu);
            if (pdu.getType() == PDU.INFORM) {
                // The response is a clone of the inform with only its type changed, so it keeps
                // the request id and bindings.
                PDU response = (PDU) pdu.clone();
                response.setType(PDU.RESPONSE);
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                            event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                            event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    // Rethrown unchecked because the responder lambda can't throw checked
                    // exceptions.
                    throw new IllegalStateException(e);
                }
            }
        });
        snmp.listen();
        targetPort = transport.getListenAddress().getPort();
        return snmp;
    }
}
