package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hardware jobs (D3 to D8) against the device stand-in's PDUs: pdu1 (127.0.0.2, no
 * administrator yet) and pdu2 (127.0.0.3, administrator admin/admin).
 */
class HardwareJobsTest {

    static Program.Client client;

    @BeforeAll
    static void loggedIn() throws Exception {
        client = BackupRestoreTest.loggedIn();
        // a device added from hardware goes to the first location
        expect(201, client.send("POST", "/locations", "application/json", "{\"name\":\"Hardware hall\"}"));
    }

    @Test
    void gdpDiscoveryFindsTheConfigurableUnit() throws Exception {
        String found = expect(200, client.get("/../hardware?protocol=GDP&broadcastIps=127.0.0.2,127.0.0.3&duration=1500"));
        assertTrue(found.contains("\"macAddress\":\"00:19:85:00:00:02\""), found);
        assertTrue(found.contains("\"model\":\"Upgradeable v2\""), found);
        // pdu2 has its administrator, so it is no longer configurable by discovery
        assertFalse(found.contains("00:19:85:00:00:03"), found);
    }

    @Test
    void ipScanReportsEachUnit() throws Exception {
        long connectionsBefore = connectionsToUnit();
        String batch = expect(200, client.get("/../hardware?protocol=IP-SCAN&targetIps=127.0.0.3&userName=admin&password=admin"));
        String done = immediateBatch(field(batch, "id"));
        // the scan's requests leave no connection to the unit open
        assertTrue(connectionsToUnit() <= connectionsBefore);
        assertTrue(done.contains("\"message\":\"Ready to add\""), done);
        assertTrue(done.contains("\"canAddHardware\":true"), done);
        assertTrue(done.contains("\"serialNumber\":\"SN001985000003\""), done);

        String refused = immediateBatch(field(expect(200, client.get("/../hardware?protocol=IP-SCAN&targetIps=127.0.0.3&userName=admin&password=wrong")), "id"));
        assertTrue(refused.contains("\"message\":\"Login failed - invalid credentials\""), refused);
    }

    @Test
    void hardwareAddedListedScannedTestedAndUpdated() throws Exception {
        // D8: added from an IP scan with a template of its settings
        String template = "{'networkConfig':{'ipAddress':'127.0.0.3'},'httpConfig':{'protocolToUse':'HTTP','httpPort':80,'httpsPort':443,"
                + "'httpUsers':[{'userName':'admin','password':'admin','isAdmin':true,'isEnabled':true,'isControl':true}]},"
                + "'snmpConfig':{'port':161,'snmpVersion':'V2C','readCommunity':'public','writeCommunity':'private','transport':'UDP'}}";
        String added = jobBatch(field(expect(200, client.send("PUT", "/../hardware?protocol=IP-SCAN", "application/json", template.replace('\'', '"'))), "id"));
        assertTrue(added.contains("\"status\":\"SUCCESSFUL\""), added);

        // D6: listed as JSON and as CSV
        String listed = expect(200, client.get("/../hardware"));
        String id = field(listed, "id");
        assertTrue(listed.contains("\"ipAddress\":\"127.0.0.3\"") && listed.contains("\"model\":\"Upgradeable v2\""), listed);
        assertFalse(listed.contains("\"password\":\"admin\""), listed);
        String asCsv = expect(200, client.get("/../hardware.csv")); // the .csv path asks for text/csv
        assertTrue(asCsv.contains("\"00:19:85:00:00:03\",\"127.0.0.3\""), asCsv);

        // D5: the stored devices refreshed by a hardware scan
        String scanned = jobBatch(field(expect(200, client.get("/../hardware?protocol=IP-SCAN&updateDevices=true")), "id"));
        assertTrue(scanned.contains("\"message\":\"Stored info refreshed.\""), scanned);
        // The same scan posted as a job batch, its job read as the batch type's
        String posted = jobBatch(field(expect(201, client.send("POST", "/job-batch", "application/json",
                "{\"batchType\":\"HARDWARE_SCAN\",\"jobs\":[{\"deviceId\":\"" + id + "\"}]}")), "id"));
        assertTrue(posted.contains("\"message\":\"Stored info refreshed.\""), posted);

        // D7: the connection to the stored device tested
        String results = expect(200, client.get("/../hardware/" + id + "/connection-results?userName=admin&password=admin"));
        assertTrue(results.contains("\"accountAccess\":{\"status\":\"SUCCESS\""), results);
        assertTrue(results.contains("\"snmpResponse\":{\"status\":\"SUCCESS\""), results);

        // D8: a template changes the unit's settings, read back from it
        String updated = jobBatch(field(expect(200, client.send("PUT", "/../hardware", "application/json",
                "{\"systemConfig\":{\"label\":\"Hall PDU 2\",\"adminName\":\"Ops\"}}")), "id"));
        assertTrue(updated.contains("\"message\":\"Hardware updated.\""), updated);
        assertTrue(unit("conf/system").contains("\"label\":\"Hall PDU 2\""));
        assertTrue(unit("conf/contact").contains("\"contactName\":\"Ops\""));

        // D8: and so does a CSV, by the unit's MAC address
        assertEquals(202, client.send("PUT", "/../hardware", "text/csv", "MAC Address,System Label\n00:19:85:00:00:03,Hall PDU 2 B\n").statusCode());
        for (int i = 0; i < 60 && !unit("conf/system").contains("Hall PDU 2 B"); i++) {
            Thread.sleep(500);
        }
        assertTrue(unit("conf/system").contains("\"label\":\"Hall PDU 2 B\""), unit("conf/system"));

        // D2: the jobs wrote the device log
        String log = expect(200, client.get("/../devices/log?$filter=" + URLEncoder.encode("deviceMacAddress eq '00:19:85:00:00:03'", StandardCharsets.UTF_8)));
        assertTrue(log.contains("\"message\":\"Successfully scanned hardware\""), log);
    }

    /**
     * A part of pdu2's settings as its HTTP API answers a guest.
     */
    private static String unit(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.3/api/" + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * The open TCP connections to pdu2's HTTP API.
     */
    private static long connectionsToUnit() throws Exception {
        Process ss = new ProcessBuilder("ss", "-Htn", "state", "established", "dst", "127.0.0.3", "dport", "=", ":80").start();
        return new String(ss.getInputStream().readAllBytes()).lines().count();
    }

    private static String immediateBatch(String id) throws Exception {
        return followed("/../immediate-job-batch/" + id);
    }

    private static String jobBatch(String id) throws Exception {
        return followed("/job-batch/" + id);
    }

    private static String followed(String path) throws Exception {
        String batch = "";
        for (int i = 0; i < 120; i++) {
            batch = expect(200, client.get(path));
            if (batch.contains("\"status\":\"COMPLETE\"") || batch.contains("\"status\":\"FAILED\"")) {
                break;
            }
            Thread.sleep(500);
        }
        return batch;
    }

    private static String expect(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }
}
