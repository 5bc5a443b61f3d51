/*
 * Drives the running program over HTTP through Program.Client, logged in as admin, to check alarm
 * classes and alarms end to end. The alarm class test creates, renames and lists classes through
 * both the web application and the station view, and checks that the default class cannot be
 * deleted. The trap test sends an SNMP trap to UDP port 162 on this machine and polls the alarm
 * list until it appears. The point test makes a location, a device and a point with a high limit,
 * then pushes the live value over and back under that limit. Each alarm is found by matching the
 * raw JSON bodies with regular expressions.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Alarm classes made in the web application and shown by the station, and alarms raised in
 * the station by an SNMP trap from its configured device pdu1 on this machine: counted in the
 * system status, acknowledged with a note, summarized and cleared; and by a point of a device
 * made in the web application going out of its alarm limits and back.
 */
class AlarmsTest {

    @Test
    void alarmClassesMadeInTheWebApplicationShowInTheStation() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        HttpResponse<String> created = client.send("POST", "/alarm-classes", "application/json", "{\"name\":\"Critical\"}");
        assertEquals(201, created.statusCode(), created.body());
        // Takes the new class's id from the first quoted "id" value in the response; it is used
        // below in the PUT path.
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(id.find());
        assertTrue(client.get("/stations/alarm-classes").body().contains("\"name\":\"Critical\""));

        // Version 0 is sent as the class's version, on the assumption that a class created just
        // above has not been changed yet.
        HttpResponse<String> renamed = client.send("PUT", "/alarm-classes/" + id.group(1), "application/json",
                "{\"name\":\"Very critical\",\"version\":0}");
        assertEquals(200, renamed.statusCode(), renamed.body());
        String stationClasses = client.get("/stations/alarm-classes").body();
        assertTrue(stationClasses.contains("\"name\":\"Very critical\""), stationClasses);
        // The old name must be gone, which shows the rename replaced the station's class instead
        // of adding a second one.
        assertFalse(stationClasses.contains("\"name\":\"Critical\""), stationClasses);

        // Deleting the class with the id defaultAlarmClass is expected to fail with 409 Conflict.
        assertEquals(409, client.send("DELETE", "/alarm-classes/defaultAlarmClass", null, null).statusCode());
    }

    @Test
    void aTrapRaisesAnAlarmThatIsCountedAcknowledgedSummarizedAndCleared() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        // One second earlier, cut to whole seconds, so the status window surely includes the trap;
        // for example 12:00:05.700 becomes 12:00:04.700 and then 12:00:04Z.
        String since = Instant.now().minusSeconds(1).truncatedTo(ChronoUnit.SECONDS).toString();
        sendTrap("1.3.6.1.4.1.99999.0.7");

        // Needs categoryId directly followed by alarmSummaryCategoryId in one object, and a
        // message that starts with the trap's OID followed by a space, so a longer OID such as one
        // ending in 0.70 does not match.
        Pattern raised = Pattern.compile("\"categoryId\":\"([^\"]+)\",\"alarmSummaryCategoryId\":\"([^\"]+)\"[^}]*\"message\":\"Trap 1.3.6.1.4.1.99999.0.7 ");
        // Starts on an empty string so the first find fails and the loop fetches the alarm list at
        // least once.
        Matcher alarm = raised.matcher("");
        // Polls up to 50 times with 100 ms between polls, about five seconds. When i reaches 50,
        // the condition stops at i < 50 and never searches the last body fetched.
        for (int i = 0; i < 50 && !alarm.find(); i++) {
            Thread.sleep(100);
            alarm = raised.matcher(client.get("/alarms").body());
        }
        // find(0) searches the latest body again from its start, so the last poll is checked too
        // and the groups are set from the match.
        assertTrue(alarm.find(0), "no alarm for the trap");
        String status = client.get("/system-status?timesince=" + since).body();
        // The trap's alarm is expected to be counted as one info alarm since the time taken above.
        assertTrue(status.contains("\"info\":1"), status);

        String path = "/alarms/" + alarm.group(1);
        HttpResponse<String> acknowledged = client.send("PUT", path, "application/json",
                "{\"acknowledged\":true,\"notes\":[{\"note\":\"Door closed.\"}]}");
        assertEquals(200, acknowledged.statusCode(), acknowledged.body());
        assertTrue(acknowledged.body().contains("\"acknowledgedBy\":\"admin\""), acknowledged.body());
        assertTrue(acknowledged.body().contains("\"note\":\"Door closed.\",\"createdBy\":\"admin\""), acknowledged.body());

        // The alarm's alarmSummaryCategoryId must appear as an id in the alarm summaries.
        assertTrue(client.get("/alarm-summaries").body().contains("\"id\":\"" + alarm.group(2) + "\""));

        assertEquals(204, client.send("DELETE", path, null, null).statusCode());
        assertEquals(404, client.get(path).statusCode());
    }

    @Test
    void aPointOutOfRangeRaisesAnAlarmThatReturnsToNormal() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        String since = Instant.now().minusSeconds(1).truncatedTo(ChronoUnit.SECONDS).toString();
        // The location's id is read with BackupRestoreTest.field, which only matches quoted string
        // values.
        String location = BackupRestoreTest.field(client.send("POST", "/locations", "application/json", "{\"name\":\"Hot aisle\"}").body(), "id");
        // Devices are posted as a JSON array; the collectionId of the first created device is the
        // folder the point goes into.
        String collection = BackupRestoreTest.field(client.send("POST", "/devices", "application/json",
                "[{\"name\":\"Hot sensor\",\"enabled\":true,\"location\":{\"id\":\"" + location + "\"}}]").body(), "collectionId");
        // The point JSON is left without its closing brace so the PUTs below can add id, version
        // and a live value. The constant value 21 stays under the high limit 30.
        String point = "{\"name\":\"Inlet\",\"collectionId\":\"" + collection + "\",\"type\":\"NUMERIC\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"21\"},"
                + "\"alarmConfig\":{\"enabled\":true,\"highLimitEnabled\":true,\"highLimit\":\"30\",\"alarmMessage\":\"Inlet too hot\"}";
        String pointId = BackupRestoreTest.field(client.send("POST", "/points", "application/json", point + "}").body(), "id");
        // At 21 the point is in range, so no alarm may mention its id yet.
        assertFalse(client.get("/alarms").body().contains(pointId), "in range");

        // Version 0 is sent because the point has not been changed since it was created. A live
        // value of 35 is over the high limit of 30.
        client.send("PUT", "/points/" + pointId, "application/json", point + ",\"id\":\"" + pointId + "\",\"version\":0,\"liveValue\":\"35\",\"setLiveValue\":true}");
        // The [^}]* keeps categoryId and pointId within one flat JSON object, so the category id
        // belongs to this point's alarm.
        Matcher alarm = Pattern.compile("\"categoryId\":\"([^\"]+)\"[^}]*\"pointId\":\"" + pointId + "\"").matcher(client.get("/alarms").body());
        assertTrue(alarm.find(), "no alarm for the point");
        String path = "/alarms/" + alarm.group(1);
        String raised = client.get(path).body();
        // The raised alarm gives its value and limit as decimals, 35.0 and 30.0, although the
        // point was given 35 and 30.
        assertTrue(raised.contains("\"alarmType\":\"ALARM\"") && raised.contains("\"value\":\"35.0\"") && raised.contains("\"highLimit\":\"30.0\"")
                && raised.contains("\"message\":\"Inlet too hot\""), raised);
        // the alarm of the device (a folder in the station), counted with it and in the alarm data sets
        assertTrue(raised.contains("\"device\":\"Hot sensor\"") && raised.contains("\"collectionId\":\"" + collection + "\""), raised);
        // The filter displayName eq 'Hot sensor' is URL-encoded by hand, with each space written
        // as %20 and each quote left as is.
        String alarmCount = client.get("/data-sets/device?entries=ALARM_COUNT&$filter=displayName%20eq%20'Hot%20sensor'").body();
        assertTrue(alarmCount.contains("\"value\":\"1\""), alarmCount);
        assertEquals(200, client.get("/data-sets/alarm").statusCode());
        String status = client.get("/system-status?timesince=" + since).body();
        assertTrue(status.contains("\"alarm\":1"), status);

        // The PUT above changed the point, so its current version is read back before the next
        // PUT.
        Matcher version = Pattern.compile("\"version\":(\\d+)").matcher(client.get("/points/" + pointId).body());
        assertTrue(version.find());
        // 22 is back under the limit of 30, so the alarm's source state is expected to return to
        // normal.
        client.send("PUT", "/points/" + pointId, "application/json", point + ",\"id\":\"" + pointId + "\",\"version\":" + version.group(1)
                + ",\"liveValue\":\"22\",\"setLiveValue\":true}");
        assertTrue(client.get(path).body().contains("\"sourceState\":\"normal\""));
        assertEquals(204, client.send("DELETE", path, null, null).statusCode());
    }

    /**
     * Sends an SNMPv2c trap from this machine to the station's trap receiver.
     */
    private static void sendTrap(String trapOid) throws Exception {
        // The transport is opened by listen() before sending, and always closed in the finally
        // block so its UDP socket is released even if the send throws.
        Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
        try {
            snmp.listen();
            // The target is the local SNMP trap port 162, with the community public.
            CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/162"), new OctetString("public"));
            target.setVersion(SnmpConstants.version2c);
            PDU pdu = new PDU();
            pdu.setType(PDU.TRAP);
            // An SNMPv2 trap must carry sysUpTime.0 and then snmpTrapOID.0 as its first two
            // bindings; the uptime is simply zero here.
            pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));
            pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(trapOid)));
            snmp.send(pdu, target);
        } finally {
            snmp.close();
        }
    }
}
