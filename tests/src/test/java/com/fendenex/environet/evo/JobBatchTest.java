/*
 * Covers the life cycle of the job-batch resource. A backup batch is started, refused deletion
 * while running, stopped, waited for, acknowledged with its current version, and deleted. A posted
 * BACKUP batch and the VALIDATE_POINTS batch of a created device are followed the same way.
 * Waiting relies on BackupRestoreTest.completed, while acknowledge and version build and read the
 * versioned updates. The refused updates cover a running batch, a stale version, a foreign id,
 * unacknowledging, an unknown action and a bulk update without a filter.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * Following, stopping and closing job batches, on the batch of a backup job and on the
 * VALIDATE_POINTS batch that creating a device with its points validated starts, which walks the
 * device stand-in's PDU over SNMP. A batch runs at least the three seconds its thread waits before
 * it looks whether its jobs are done.
 */
class JobBatchTest {

    /** The address of the device stand-in's PDU pdu1, from its settings. */
    private static final String PDU1;

    static {
        // defaultSettings throws the checked IOException, which a static initializer cannot
        // declare, so it is wrapped in an unchecked one.
        try {
            PDU1 = DeviceStandIn.defaultSettings().getProperty("pdu1.address");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void listReadStopAcknowledgeDelete() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        String id = BackupRestoreTest.startBackup(client);
        String path = "/job-batch/" + id;
        // Only a finished batch can be deleted, so the running one gives 409.
        assertEquals(409, client.send("DELETE", path, null, null).statusCode(), "a running batch stays");
        // STOP ends the running batch, and completed then waits until it reports COMPLETE.
        assertEquals(200, client.send("PUT", path, "application/json", "{\"id\":\"" + id + "\",\"action\":\"STOP\"}").statusCode());
        String batch = BackupRestoreTest.completed(client, id);

        assertTrue(client.get("/job-batch").body().contains("\"id\":\"" + id + "\""));
        // Acknowledging needs the version just read; afterwards the batch leaves the listing but
        // can still be read by its id.
        assertEquals(200, client.send("PUT", path, "application/json", acknowledge(id, version(batch))).statusCode());
        assertFalse(client.get("/job-batch").body().contains("\"id\":\"" + id + "\""), "acknowledged batches are not listed");
        assertTrue(client.get(path).body().contains("\"acknowledged\":true"));

        assertEquals(204, client.send("DELETE", path, null, null).statusCode());
        assertEquals(404, client.get(path).statusCode());
    }

    @Test
    void aPostedBatchRunsTheJobsOfItsType() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        BackupRestoreTest.nameTheStationAdmin(client);
        HttpResponse<String> posted = client.send("POST", "/job-batch", "application/json",
                "{\"batchType\":\"BACKUP\",\"jobs\":[{\"backupName\":\"posted.zip\",\"includeHistories\":false}]}");
        assertEquals(201, posted.statusCode(), posted.body());
        String batch = BackupRestoreTest.completed(client, BackupRestoreTest.field(posted.body(), "id"));
        // The backup job reports its backupName as its message.
        assertTrue(batch.contains("\"status\":\"SUCCESSFUL\",\"message\":\"posted.zip\""), batch);
    }

    @Test
    void updatesThatAreRefused() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        String id = BackupRestoreTest.startBackup(client);
        String path = "/job-batch/" + id;
        // Acknowledging is refused while the batch runs, even with the current version.
        assertEquals(409, client.send("PUT", path, "application/json", acknowledge(id, version(client.get(path).body()))).statusCode(),
                "a running batch is not acknowledged");
        int version = version(BackupRestoreTest.completed(client, id));

        // version + 1 differs from the stored version, so the update is refused as stale.
        assertEquals(409, client.send("PUT", path, "application/json", acknowledge(id, version + 1)).statusCode(), "stale version");
        // The id in the body must be the id in the path.
        assertEquals(409, client.send("PUT", path, "application/json", acknowledge("other", version)).statusCode(), "id of another batch");
        // Setting acknowledged to false is refused.
        assertEquals(409, client.send("PUT", path, "application/json", "{\"id\":\"" + id + "\",\"acknowledged\":false}").statusCode());
        // PAUSE is refused, unlike STOP.
        assertEquals(409, client.send("PUT", path, "application/json", "{\"id\":\"" + id + "\",\"action\":\"PAUSE\"}").statusCode());
        // A PUT on the collection without a $filter is refused.
        assertEquals(409, client.send("PUT", "/job-batch", "application/json", "{\"acknowledged\":true}").statusCode(), "no filter");
        assertEquals(404, client.send("DELETE", "/job-batch/none", null, null).statusCode());
    }

    @Test
    void theValidatePointsBatchOfACreatedDevice() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        BackupRestoreTest.nameTheStationAdmin(client);
        String location = BackupRestoreTest.field(client.send("POST", "/locations", "application/json", "{\"name\":\"Walk hall\"}").body(), "id");
        // DeviceJobsTest.TEMPLATE uses single quotes, so it is turned into JSON first and then
        // base64-encoded for templateBytesAsBase64.
        String template = Base64.getEncoder().encodeToString(DeviceJobsTest.TEMPLATE.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        client.send("POST", "/device-templates", "application/json", "[{\"name\":\"Walked PDU\",\"templateVersion\":4,\"networkProtocol\":\"SNMP\",\"templateBytesAsBase64\":\"" + template + "\"}]");
        // The response of the template upload is not read, so the new template's id is found by
        // filtering on its name.
        String templateId = BackupRestoreTest.field(client.get("/device-templates?$filter=name%20eq%20'Walked%20PDU'").body(), "id");

        // With validatePoints=true the create starts a batch, whose id is returned as jobBatchId;
        // the device itself is created disabled.
        HttpResponse<String> created = client.send("POST", "/devices?validatePoints=true", "application/json",
                "[{\"name\":\"Walked\",\"enabled\":false,\"location\":{\"id\":\"" + location + "\"},\"deviceTemplate\":{\"id\":\"" + templateId
                        + "\"},\"networkConfig\":{\"networkProtocol\":\"SNMP\",\"ipAddress\":\"" + PDU1 + "\"}}]");
        String id = BackupRestoreTest.field(created.body(), "jobBatchId");
        String batch = BackupRestoreTest.completed(client, id);
        assertTrue(batch.contains("\"batchType\":\"VALIDATE_POINTS\"") && batch.contains("\"status\":\"SUCCESSFUL\""), batch);
        // the template's points, the SNMP one being found by the walk of the PDU's agent
        assertTrue(batch.contains("Points added: 2"), batch);

        assertTrue(client.get("/job-batch").body().contains("\"id\":\"" + id + "\""));
        // The VALIDATE_POINTS batch is acknowledged and deleted just like a backup batch.
        assertEquals(200, client.send("PUT", "/job-batch/" + id, "application/json", acknowledge(id, version(batch))).statusCode());
        assertEquals(204, client.send("DELETE", "/job-batch/" + id, null, null).statusCode());
        assertEquals(404, client.get("/job-batch/" + id).statusCode());
    }

    private static String acknowledge(String id, int version) {
        // version is written as a bare number, matching how version reads it back.
        return "{\"id\":\"" + id + "\",\"acknowledged\":true,\"version\":" + version + "}";
    }

    private static int version(String batch) {
        // Takes the first version in the batch JSON as the batch's own.
        Matcher matcher = Pattern.compile("\"version\":(\\d+)").matcher(batch);
        assertTrue(matcher.find(), batch);
        return Integer.parseInt(matcher.group(1));
    }
}
