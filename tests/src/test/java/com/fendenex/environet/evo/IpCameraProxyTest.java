/*
 * Starts a camera that requires a user and password. As a logged-in client, it asks the
 * ip-camera-proxy twice for the camera's feed URL and compares the relayed bytes and content type
 * with the camera's image. A wrong password in the feed URL and a client without a session are
 * then refused. The camera is stopped in finally whatever the result.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.camera.CameraStandIn;

/**
 * The IP-camera proxy relaying the camera stand-in's image, with the login in the feed's URL.
 */
class IpCameraProxyTest {

    @Test
    void relaysTheCamerasImage() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("path", "/snapshot.jpg");
        settings.setProperty("user", "viewer");
        settings.setProperty("password", "secret");
        CameraStandIn camera = new CameraStandIn(settings);
        camera.start();
        try {
            Program.Client client = BackupRestoreTest.loggedIn();
            URI proxy = proxy(camera.getUrl());
            // Two viewings check that a repeated request is relayed as well.
            for (int viewing = 1; viewing <= 2; viewing++) {
                HttpResponse<byte[]> relayed = client.getBytes(proxy);
                assertEquals(200, relayed.statusCode(), "viewing " + viewing);
                assertEquals("image/jpeg", relayed.headers().firstValue("Content-Type").orElse(""));
                assertArrayEquals(camera.getImage(), relayed.body());
            }
            // A login failure at the camera comes back from the proxy as 500.
            assertEquals(500, client.getBytes(proxy(camera.getUrl().replace("secret", "wrong"))).statusCode());
            // A new client without a session is refused with 403.
            assertEquals(403, Program.get().client().getBytes(proxy).statusCode(), "no session");
        } finally {
            camera.stop();
        }
    }

    private static URI proxy(String feedUrl) throws Exception {
        // The feed URL, login included, is encoded as one query value, and resolving an absolute
        // path replaces any path in baseUrl.
        return URI.create(Program.get().baseUrl).resolve("/ip-camera-proxy?feedUrl=" + URLEncoder.encode(feedUrl, StandardCharsets.UTF_8));
    }
}
