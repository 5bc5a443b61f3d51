package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The front web server's HTTPS settings: certificate files and the SSL configuration written
 * to the run folder's web/, and the web server stand-in restarted with them.
 */
class HttpsConfigTest {

    /**
     * Resolved against the working directory, two levels up; the cert, conf and logs folders the
     * server writes are read from here.
     */
    private static final Path WEB = Path.of("../../web");

    @Test
    void switchOnWithOwnCertificate() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        Path[] pair = keyAndCertificate("environet.test");
        HttpResponse<String> update = client.send("PUT", "/https-config", "application/json", upload(pair[0], pair[1]));
        assertEquals(202, update.statusCode(), update.body());

        String config = settledConfig(client);
        assertTrue(config.contains("\"httpsOn\":true") && config.contains("\"usingProvidedCert\":false")
                && config.contains("\"httpsConfigFailed\":false"), config);
        assertArrayEquals(Files.readAllBytes(pair[0]), Files.readAllBytes(WEB.resolve("cert/server.key")));
        assertTrue(Files.size(WEB.resolve("conf/httpd-ssl.conf")) > 0);
        String log = Files.readString(WEB.resolve("logs/httpd-stand-in.log"));
        // The log must record a stop, and its last line must end with "HTTPS on)", so the restart
        // ended with HTTPS enabled.
        assertTrue(log.contains("stop") && log.trim().endsWith("HTTPS on)"), log);

        // with nothing to change, the settings come back at once
        HttpResponse<String> unchanged = client.send("PUT", "/https-config", "application/json", "{\"httpsOn\":true,\"usingProvidedCert\":false}");
        // Same httpsOn and usingProvidedCert as stored and no files, so the answer is 200 with the
        // settings rather than 202 and another restart.
        assertEquals(200, unchanged.statusCode(), unchanged.body());
        assertTrue(unchanged.body().contains("\"httpsOn\":true"), unchanged.body());
    }

    @Test
    void keyOfAnotherCertificateIsRolledBack() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        Path[] pair = keyAndCertificate("one");
        Path[] other = keyAndCertificate("other");
        // Only privateKeyFileBytes is sent, with no publicCertFileBytes, and the request is
        // refused with 409 before any restart.
        assertEquals(409, client.send("PUT", "/https-config", "application/json",
                "{\"usingProvidedCert\":false,\"privateKeyFileBytes\":\"" + base64(pair[0]) + "\"}").statusCode(), "a key needs its certificate");

        // The key of "other" goes with the certificate of "one", so the pair does not match even
        // though both are valid PEM files.
        assertEquals(202, client.send("PUT", "/https-config", "application/json", upload(other[0], pair[1])).statusCode());
        String config = settledConfig(client);
        assertTrue(config.contains("\"httpsConfigFailed\":true"), config);
        Path deployed = WEB.resolve("cert/server.key");
        // Passes when no key is deployed or the deployed key differs from the mismatched one, so
        // either outcome counts as rolled back.
        assertFalse(Files.exists(deployed) && Arrays.equals(Files.readAllBytes(other[0]), Files.readAllBytes(deployed)), "the key before");
        assertTrue(Files.readString(WEB.resolve("logs/httpd-stand-in.log")).contains("do not match"));
    }

    private static String upload(Path key, Path certificate) throws Exception {
        return "{\"httpsOn\":true,\"usingProvidedCert\":false,\"privateKeyFileBytes\":\"" + base64(key)
                + "\",\"publicCertFileBytes\":\"" + base64(certificate) + "\"}";
    }

    /**
     * The settings once the web server's restart has ended (until then they are refused).
     */
    private static String settledConfig(Program.Client client) throws Exception {
        // Up to 60 tries 500 ms apart, about 30 seconds; any status but 200 means the restart is
        // still running.
        for (int i = 0; i < 60; i++) {
            HttpResponse<String> config = client.get("/https-config");
            if (config.statusCode() == 200) {
                return config.body();
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The web server's restart did not end.");
    }

    private static Path[] keyAndCertificate(String name) throws Exception {
        Path dir = Files.createTempDirectory("tls");
        Path key = dir.resolve("key.pem");
        Path certificate = dir.resolve("cert.pem");
        // -nodes leaves the key unencrypted and -subj sets the CN, so openssl asks for nothing;
        // -days 2 keeps the certificate valid for the run.
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                "-subj", "/CN=" + name, "-keyout", key.toString(), "-out", certificate.toString()).redirectErrorStream(true).start();
        // stderr is merged into stdout and read to its end before waitFor, so openssl cannot block
        // on a full pipe.
        openssl.getInputStream().readAllBytes();
        assertEquals(0, openssl.waitFor());
        return new Path[] {key, certificate};
    }

    private static String base64(Path file) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
    }
}
