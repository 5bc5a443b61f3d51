package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Updating the firmware of devices as a job batch (D10): the device stand-in's two PDUs (Upgradeable
 * v2 units) are added from hardware, then get an image through a FIRMWARE_UPDATE batch, which the
 * older hardware resource starts for the devices its query selects.
 */
class FirmwareUpdateTest {

    @Test
    void updateJobInstallsTheImage() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        client.send("POST", "/locations", "application/json", "{\"name\":\"Firmware room\"}"); // the site devices are made in
        String added = client.send("PUT", "/../hardware?protocol=IP-SCAN", "application/json", "{\"networkConfig\":"
                + "{\"ipAddress\":\"127.0.0.2,127.0.0.3\"},\"httpConfig\":{\"httpUsers\":[{\"userName\":\"admin\",\"password\":\"admin\"}]}}").body();
        assertFalse(completed(client, BackupRestoreTest.field(added, "id")).contains("\"status\":\"FAILED\""));
        HttpResponse<String> created = FirmwareTest.upload(client, "i03-5.4.0.zip", "GEIST", FirmwareTest.zip("i03", "5.4.0", "Version 5.4.0\n"));
        assertEquals(201, created.statusCode(), created.body());
        String update = "{\"hardwareStatus\":\"FIRMWARE_UPDATE\",\"firmwareVersion\":\"" + FirmwareTest.id(created.body()) + "\"}";
        String upgradeable = "/../hardware?$filter=" + URLEncoder.encode("model eq 'Upgradeable v2'", StandardCharsets.UTF_8);

        String batch = completed(client, BackupRestoreTest.field(client.send("PUT", upgradeable, "application/json", update).body(), "id"));
        assertEquals(2, batch.split("Installed firmware version 5.4.0 \\(previous 5.1.2\\)", -1).length - 1, batch);
        for (String pdu : new String[] {"127.0.0.2", "127.0.0.3"}) {
            String sys = new String(client.getBytes(URI.create("http://" + pdu + "/api/sys")).body(), StandardCharsets.UTF_8);
            assertTrue(sys.contains("\"version\":\"5.4.0\""), pdu + " reports " + sys);
        }
        assertEquals(2, client.get(upgradeable).body().split("\"firmwareVersion\":\"5.4.0\"", -1).length - 1, "the devices as rescanned");

        batch = completed(client, BackupRestoreTest.field(client.send("PUT", upgradeable, "application/json", update).body(), "id"));
        assertEquals(2, batch.split("\"status\":\"FAILED\",\"message\":\"Target version '5.4.0' already installed\"", -1).length - 1, batch);
    }

    /**
     * The batch once it is complete; a firmware update waits 15 seconds for the unit to restart.
     */
    static String completed(Program.Client client, String id) throws Exception {
        for (int i = 0; i < 240; i++) {
            String batch = client.get("/job-batch/" + id).body();
            if (batch.contains("\"status\":\"COMPLETE\"")) {
                return batch;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The batch did not complete.");
    }
}
