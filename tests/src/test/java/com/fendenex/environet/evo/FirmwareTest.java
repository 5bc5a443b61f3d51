/*
 * Tests the firmware resource end to end. A zip built in memory is sent base64-encoded in a JSON
 * body, and the created record is read back. Its image file is checked in the file store, then the
 * record is listed and read, bad uploads are refused, and the record is deleted. The static
 * upload, id and zip helpers are also used by FirmwareUpdateTest.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Firmware images (D9): uploaded as zips, their image kept in the file store's firmware folder.
 * The firmware resource is not versioned: /rest/firmware.
 */
class FirmwareTest {

    /**
     * The leading /.. climbs out of the client's base path to reach the unversioned resource.
     */
    static final String FIRMWARE = "/../firmware";

    @Test
    void uploadListReadDelete() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        HttpResponse<String> created = upload(client, "r05-5.3.0.zip", "GEIST", zip("r05", "5.3.0", "image 5.3.0"));
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.body().contains("\"firmwareVersion\":\"5.3.0\""), created.body());
        assertTrue(created.body().contains("\"models\":[\"R-Series v5\"]"), created.body());
        assertTrue(created.body().contains("\"originalFilename\":\"r05-5.3.0.zip\""), created.body());
        // The numeric id is parsed separately because firmware ids are written as bare numbers in
        // the JSON.
        long id = id(created.body());
        String filename = BackupRestoreTest.field(created.body(), "filename");
        // filename is relative to the file store, which lies two folders above the tests' working
        // directory.
        Path image = Path.of("../../filestore", filename);
        // The stored name starts with the zip's base name and a space and ends in .firmware.
        assertTrue(filename.startsWith("firmware/r05-5.3.0 ") && filename.endsWith(".firmware"), filename);
        // Only the image entry's bytes are stored; the readme is not part of the file.
        assertArrayEquals("image 5.3.0".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(image));

        assertTrue(client.get(FIRMWARE).body().contains("\"filename\":\"" + filename + "\""));
        assertEquals(200, client.get(FIRMWARE + "/" + id).statusCode());

        // Bytes that are not a zip are refused with 409 even though the name ends in .zip.
        HttpResponse<String> refused = upload(client, "notes.zip", "GEIST", "no zip".getBytes(StandardCharsets.UTF_8));
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().endsWith("Invalid file type or no contents. Supported file type is Zip."), refused.body());
        // Leaving out firmwareType is refused even when the zip is valid.
        assertTrue(upload(client, "r05.zip", null, zip("r05", "5.3.0", "x")).body().endsWith("Firmware type not set"));

        // Deleting answers 204 and removes both the record and the image file.
        assertEquals(204, client.send("DELETE", FIRMWARE + "/" + id, null, null).statusCode());
        assertEquals(404, client.get(FIRMWARE + "/" + id).statusCode());
        assertFalse(Files.exists(image), "the image leaves the file store");
    }

    static HttpResponse<String> upload(Program.Client client, String filename, String type, byte[] zip) throws Exception {
        // When type is null, the firmwareType key is left out of the JSON entirely rather than
        // sent as null. The filename is inserted unescaped, so it must not contain a quote.
        return client.send("POST", FIRMWARE, "application/json", "{\"filename\":\"" + filename + "\","
                + (type == null ? "" : "\"firmwareType\":\"" + type + "\",")
                + "\"uploadBytes\":\"" + Base64.getEncoder().encodeToString(zip) + "\"}");
    }

    static long id(String json) {
        // Takes the first unquoted numeric id in the JSON; the assertion fails the test when there
        // is none.
        Matcher matcher = Pattern.compile("\"id\":(\\d+)").matcher(json);
        assertTrue(matcher.find(), json);
        return Long.parseLong(matcher.group(1));
    }

    /**
     * A firmware zip for the devices of a model (r05 for R-Series v5, i03 for Upgradeable v2): the
     * image and a readme that gives its version.
     */
    static byte[] zip(String model, String version, String image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream through try-with-resources writes the central directory, so
        // toByteArray must run after the block or the zip would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The readme comes first and gives the version on its Version line.
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write(("Firmware\nVersion " + version + " Built 2026-12-01\n").getBytes(StandardCharsets.UTF_8));
            // The image entry's name carries the model and version; the created record's models
            // and firmwareVersion are checked against them.
            zip.putNextEntry(new ZipEntry("geist-" + model + "-" + version + ".firmware"));
            zip.write(image.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
