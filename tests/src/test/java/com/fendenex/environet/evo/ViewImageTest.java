/*
 * Tests the view-image endpoints with a logged-in client from BackupRestoreTest: an upload posts
 * JSON with Base64 file bytes and is fetched back through its Location header, and bad uploads and
 * paths must be refused.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Images of views, kept in the file store.
 */
class ViewImageTest {

    @Test
    void uploadAndFetchBack() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, (byte) 0xff};
        // The extension is sent upper-case, yet the fetch expects image/png, so matching must
        // ignore case.
        HttpResponse<String> created = client.send("POST", "/view-images", "application/json",
                "{\"name\":\"floor 1\",\"fileExtension\":\"PNG\",\"fileBytes\":\"" + Base64.getEncoder().encodeToString(image) + "\"}");
        assertEquals(201, created.statusCode(), created.body());

        // orElseThrow fails the test when the Location header is missing.
        HttpResponse<byte[]> fetched = client.getBytes(URI.create(created.headers().firstValue("Location").orElseThrow()));
        assertEquals(200, fetched.statusCode());
        assertEquals("image/png", fetched.headers().firstValue("Content-Type").orElse(""));
        // Byte equality shows the Base64 body was stored unchanged.
        assertArrayEquals(image, fetched.body());
    }

    @Test
    void badUploadsAndPathsAreRefused() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        // A disallowed extension is refused with 409.
        assertEquals(409, client.send("POST", "/view-images", "application/json",
                "{\"name\":\"x\",\"fileExtension\":\"exe\",\"fileBytes\":\"TVo=\"}").statusCode());
        // Zero bytes of content is also refused with 409.
        assertEquals(409, client.send("POST", "/view-images", "application/json",
                "{\"name\":\"x\",\"fileExtension\":\"png\",\"fileBytes\":\"\"}").statusCode());
        // A path escaping the image folder must answer 404.
        assertEquals(404, client.get("/view-images/00/%2e%2e/%2e%2e/%2e%2e/backups").statusCode(), "outside the image folder");
    }
}
