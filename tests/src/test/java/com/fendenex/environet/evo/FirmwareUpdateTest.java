/*
 * Runs a firmware update end to end on two extra PDU units. It starts the units with their own
 * settings, adds them through an IP-SCAN hardware PUT, uploads an image, and then starts a
 * FIRMWARE_UPDATE batch with a PUT on a hardware query filtered to their serial numbers. completed
 * polls each batch until it is COMPLETE. The units are then read directly, and a second identical
 * update is expected to fail on each unit. The finally block deletes the devices the query still
 * finds and stops the units whatever the outcome.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Updating the firmware of devices as a job batch (D10), on two PDUs of its own (Upgradeable v2
 * units of the device stand-in at 127.0.0.4 and 127.0.0.5, administrator admin/admin), so that the
 * other tests' PDUs keep their state: added from hardware, then given an image by a FIRMWARE_UPDATE
 * batch, which the older hardware resource starts for the devices its query selects.
 */
class FirmwareUpdateTest {

    @Test
    void updateJobInstallsTheImage() throws Exception {
        Properties settings = DeviceStandIn.defaultSettings();
        settings.setProperty("devices", "pdu4,pdu5");
        for (String pdu : new String[] {"pdu4", "pdu5"}) {
            // The last address digit is taken from the unit's name, so pdu4 ends in 4 and pdu5 in
            // 5; both units get the admin login that the scan below sends.
            settings.setProperty(pdu + ".address", "127.0.0." + pdu.charAt(3));
            settings.setProperty(pdu + ".admin", "admin:admin");
        }
        DeviceStandIn units = new DeviceStandIn(settings);
        units.start();
        Program.Client client = BackupRestoreTest.loggedIn();
        // Filtering by the two serial numbers keeps the update and the cleanup away from other
        // tests' devices; the whole filter is encoded as one query value.
        String ours = "/../hardware?$filter=" + URLEncoder.encode("serialNumber eq 'SN001985000004' or serialNumber eq 'SN001985000005'",
                StandardCharsets.UTF_8);
        try {
            // The response is not checked; a location must exist before devices are added from
            // hardware.
            client.send("POST", "/locations", "application/json", "{\"name\":\"Firmware room\"}"); // the site devices are made in
            // Both addresses go in one comma-separated ipAddress, together with the login for the
            // scan to use.
            String added = client.send("PUT", "/../hardware?protocol=IP-SCAN", "application/json", "{\"networkConfig\":"
                    + "{\"ipAddress\":\"127.0.0.4,127.0.0.5\"},\"httpConfig\":{\"httpUsers\":[{\"userName\":\"admin\",\"password\":\"admin\"}]}}").body();
            // The add batch must finish without a failed job before any update is tried.
            assertFalse(completed(client, BackupRestoreTest.field(added, "id")).contains("\"status\":\"FAILED\""));
            HttpResponse<String> created = FirmwareTest.upload(client, "i03-5.4.0.zip", "GEIST", FirmwareTest.zip("i03", "5.4.0", "Version 5.4.0\n"));
            assertEquals(201, created.statusCode(), created.body());
            // firmwareVersion carries the uploaded firmware's numeric id, not its version text.
            String update = "{\"hardwareStatus\":\"FIRMWARE_UPDATE\",\"firmwareVersion\":\"" + FirmwareTest.id(created.body()) + "\"}";

            String batch = completed(client, BackupRestoreTest.field(client.send("PUT", ours, "application/json", update).body(), "id"));
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one equals
            // the number of matches: 2 means one success message per unit, each going from 5.1.2
            // to 5.4.0.
            assertEquals(2, batch.split("Installed firmware version 5.4.0 \\(previous 5.1.2\\)", -1).length - 1, batch);
            for (String unit : new String[] {"127.0.0.4", "127.0.0.5"}) {
                // Each unit is asked directly over its own HTTP API, so the check does not depend
                // on the server's stored records.
                String sys = new String(client.getBytes(URI.create("http://" + unit + "/api/sys")).body(), StandardCharsets.UTF_8);
                assertTrue(sys.contains("\"version\":\"5.4.0\""), unit + " reports " + sys);
            }
            // The stored records must also show 5.4.0 once the devices have been rescanned.
            assertEquals(2, client.get(ours).body().split("\"firmwareVersion\":\"5.4.0\"", -1).length - 1, "the devices as rescanned");

            // Repeating the same update fails for each unit because the target version is already
            // installed, yet the batch still reaches COMPLETE.
            batch = completed(client, BackupRestoreTest.field(client.send("PUT", ours, "application/json", update).body(), "id"));
            assertEquals(2, batch.split("\"status\":\"FAILED\",\"message\":\"Target version '5.4.0' already installed\"", -1).length - 1, batch);
        } finally {
            // the devices go with their units, which the other tests' hardware scans would not reach
            Matcher device = Pattern.compile("\\{\"id\":\"([^\"]+)\"").matcher(client.get(ours).body());
            while (device.find()) {
                client.send("DELETE", "/devices/" + device.group(1), null, null);
            }
            units.stop();
        }
    }

    /**
     * The batch once it is complete; a firmware update waits 15 seconds for the unit to restart.
     */
    static String completed(Program.Client client, String id) throws Exception {
        // 240 polls half a second apart give up after about 120 seconds.
        for (int i = 0; i < 240; i++) {
            String batch = client.get("/job-batch/" + id).body();
            // A batch whose jobs failed is still COMPLETE and is returned, so callers check the
            // job statuses themselves.
            if (batch.contains("\"status\":\"COMPLETE\"")) {
                return batch;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The batch did not complete.");
    }
}
