/*
 * Each test logs in as the administrator on its own client through admin(), drives one
 * administration resource over HTTP, and checks answers with assertAnswer(), which requires both a
 * status and a substring of the body. Several tests read the station's outbox folder through
 * outbox(). It finds the run folder from a system property Program sets while starting, so
 * Program.get() must run first, which admin() ensures. The e-mail test depends on mail queued
 * while sending is off staying queued until sending is turned on.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the station's administration, as a user does them: users, LDAP settings and user
 * prototypes, system, station and BACnet settings, the station, licences,
 * certificates, MIB files, e-mail and the station's logs. Settings a test
 * changes that other tests rely on are set back.
 */
class StationAdministrationTest {

    private static final String JSON = "application/json";

    private static Program.Client admin() throws Exception {
        Program.Client client = Program.get().client();
        assertEquals(204, client.login("admin", "admin").statusCode());
        return client;
    }

    /**
     * Checks the status first, then that the body contains the expected text; both checks show the
     * body on failure.
     */
    private static void assertAnswer(int status, String expected, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(expected), response.body());
    }

    @Test
    void users() throws Exception {
        Program.Client client = admin();
        String jane = "{\"userName\":\"jane\",\"password\":\"pw1\",\"userPermission\":\"READ_ONLY\"}";
        // The expected text spans the end of the self link and the start of userName, so it also
        // checks their order in the answer.
        assertAnswer(201, "/users/jane\"}],\"userName\":\"jane\"", client.send("POST", "/users", JSON, jane)); // with its self link
        // Posting the same user again is refused.
        assertAnswer(409, "already exists", client.send("POST", "/users", JSON, jane));
        assertAnswer(200, "\"userName\":\"jane\"", client.get("/users"));

        assertAnswer(200, "READ_ACK", client.send("PUT", "/users/jane", JSON, "{\"userPermission\":\"READ_ACK\"}"));
        assertAnswer(200, "READ_ACK", client.get("/users/jane"));
        // A separate client is used, so the admin's session stays as it was.
        assertEquals(204, Program.get().client().login("jane", "pw1").statusCode(), "the new user logs in");

        assertEquals(204, client.send("DELETE", "/users/jane", null, null).statusCode());
        assertEquals(404, client.get("/users/jane").statusCode());
    }

    @Test
    void ldapSettingsAndUserPrototypes() throws Exception {
        Program.Client client = admin();
        HttpResponse<String> updated = client.send("PUT", "/ldap-config", JSON,
                "{\"ldapType\":\"LDAP_V3\",\"connectionUrl\":\"ldap://localhost:389\",\"connectionPassword\":\"secret\"}");
        // The password is stored but never sent back: it comes back as null.
        assertAnswer(200, "\"connectionPassword\":null", updated);
        assertAnswer(200, "\"connectionUrl\":\"ldap://localhost:389\"", client.get("/ldap-config"));
        // Only ssl is sent and ldapType still reads LDAP_V3, so fields left out keep their values.
        assertAnswer(200, "\"ldapType\":\"LDAP_V3\"", client.send("PUT", "/ldap-config", JSON, "{\"ssl\":true}"));

        assertEquals(201, client.send("POST", "/ldap-user-prototypes", JSON, "{\"prototypeName\":\"operators\"}").statusCode());
        assertEquals(201, client.send("POST", "/ldap-user-prototypes", JSON, "{\"prototypeName\":\"viewers\"}").statusCode());
        assertAnswer(409, "already exists", client.send("POST", "/ldap-user-prototypes", JSON, "{\"prototypeName\":\"viewers\"}"));
        // Renaming onto an existing name is refused, as creating a duplicate is.
        assertAnswer(409, "already exists", client.send("PUT", "/ldap-user-prototypes/viewers", JSON, "{\"prototypeName\":\"operators\"}"));
        assertAnswer(200, "\"prototypeName\":\"guests\"",
                client.send("PUT", "/ldap-user-prototypes/viewers", JSON, "{\"prototypeName\":\"guests\"}"));
        // After the rename, the old name no longer exists.
        assertEquals(404, client.get("/ldap-user-prototypes/viewers").statusCode());

        assertEquals(204, client.send("DELETE", "/ldap-user-prototypes/guests", null, null).statusCode());
        // A filtered DELETE answers with the number removed, here only operators.
        assertAnswer(200, "\"numberProcessed\":1", client.send("DELETE", "/ldap-user-prototypes?$filter=prototypeName%20eq%20'operators'", null, null));
        // The count is 0 only if no other test has left prototypes behind.
        assertAnswer(200, "\"totalCount\":0", client.get("/ldap-user-prototypes"));
    }

    @Test
    void systemStationAndBacnetSettings() throws Exception {
        Program.Client client = admin();
        // The whole settings document is kept so it can be sent back unchanged at the end.
        String admin = client.get("/admin").body();
        // replaceFirst swaps only the systemName value, so every other setting is sent as read.
        assertAnswer(200, "\"systemName\":\"Site A\"",
                client.send("PUT", "/admin", JSON, admin.replaceFirst("\"systemName\":\"[^\"]*\"", "\"systemName\":\"Site A\"")));
        // The new name appears in the system status answer too.
        assertAnswer(200, "\"systemName\":\"Site A\"", client.get("/system-status"));
        // Puts the original settings back; the answer is not checked.
        client.send("PUT", "/admin", JSON, admin);

        assertAnswer(200, "\"allowStationRestart\":false", client.send("PUT", "/niagara-admin", JSON, "{\"allowStationRestart\":false}"));
        assertAnswer(200, "\"allowStationRestart\":false", client.get("/niagara-admin"));
        // With restarts turned off, the request fails with 500 and a message.
        HttpResponse<String> restart = client.send("POST", "/stations/perform-action", JSON, "{\"action\":\"RESTART\"}");
        assertAnswer(500, "restart is not allowed", restart);
        // Restarts are turned back on for the other tests.
        assertAnswer(200, "\"allowStationRestart\":true", client.send("PUT", "/niagara-admin", JSON, "{\"allowStationRestart\":true}"));

        // 70000 is refused as a network number, and nothing else changes.
        assertAnswer(409, "network number", client.send("PUT", "/bacnet-config", JSON, "{\"networkNumber\":70000}"));
        // An adapter that does not exist still saves the settings but reports status fault.
        // Switching to the loopback adapter gives ok, and network number 7 is kept from the
        // earlier request.
        assertAnswer(200, "\"status\":\"fault\"",
                client.send("PUT", "/bacnet-config", JSON, "{\"bacnetEnabled\":true,\"networkNumber\":7,\"adapter\":\"nosuch0\"}"));
        assertAnswer(200, "\"status\":\"ok\"", client.send("PUT", "/bacnet-config", JSON, "{\"adapter\":\"lo\"}"));
        assertAnswer(200, "\"networkNumber\":7", client.get("/bacnet-config"));
    }

    @Test
    void stationNameAndSave() throws Exception {
        Program.Client client = admin();
        assertAnswer(200, "\"stationId\":\"primary\"", client.get("/stations"));
        // (?s) lets .* span line breaks, so the whole body is replaced by the captured name; if
        // stationName is missing, the body is returned unchanged.
        String name = client.get("/stations/primary").body().replaceFirst("(?s).*\"stationName\":\"([^\"]*)\".*", "$1");

        // The PUT on the collection renames the station read as primary above.
        assertEquals(204, client.send("PUT", "/stations", JSON, "{\"stationName\":\"renamed\"}").statusCode());
        assertAnswer(200, "\"stationName\":\"renamed\"", client.get("/stations/primary"));
        // save is accepted with 202, while an unknown action is refused with 409.
        assertEquals(202, client.send("POST", "/stations/perform-action", JSON, "{\"action\":\"save\"}").statusCode());
        assertAnswer(409, "not valid", client.send("POST", "/stations/perform-action", JSON, "{\"action\":\"JUMP\"}"));
        // Restores the name read at the start.
        client.send("PUT", "/stations", JSON, "{\"stationName\":\"" + name + "\"}");
    }

    @Test
    void licencesNoneAndRefusedAndRequestedByEmail() throws Exception {
        Program.Client client = admin();
        // The station starts with no licences.
        assertAnswer(200, "{\"licenses\":[]}", client.get("/licenses"));
        // A licence posted as XML here is refused.
        assertAnswer(409, "refused", client.send("POST", "/licenses", "application/xml", "<license id=\"any\"/>"));

        assertEquals(202, client.send("POST", "/licenses/request", JSON,
                "{\"sendTo\":\"licensing@example.com\",\"subject\":\"Licence request\",\"body\":\"Please.\"}").statusCode());
        // The request is written to the outbox in the run folder, which outbox() reads.
        assertTrue(outbox().contains("Subject: Licence request"), "the request is in the station's outbox");
        // A request without a body is refused.
        assertEquals(409, client.send("POST", "/licenses/request", JSON, "{\"sendTo\":\"a@example.com\",\"subject\":\"s\"}").statusCode());
    }

    @Test
    void certificates() throws Exception {
        Program.Client client = admin();
        // The certificate is sent as XML, and its id becomes the last segment of its path.
        String certificate = "<certificate id=\"test-cert\" version=\"1.0\" expiration=\"2030-01-01\"/>";
        HttpResponse<String> imported = client.send("POST", "/certificates", "application/xml", certificate);
        assertAnswer(201, "/certificates/test-cert", imported);
        assertAnswer(200, "\"certificateId\":\"test-cert\"", client.get("/certificates"));
        // The certificate comes back as exactly the XML that was posted.
        assertEquals(certificate, client.get("/certificates/test-cert").body());

        assertEquals(204, client.send("DELETE", "/certificates/test-cert", null, null).statusCode());
        assertFalse(client.get("/certificates").body().contains("test-cert"));
        // A root element other than certificate is refused.
        assertAnswer(409, "not valid", client.send("POST", "/certificates", "application/xml", "<license id=\"x\"/>"));
        // An id containing path segments is refused as well.
        assertAnswer(409, "not valid", client.send("POST", "/certificates", "application/xml", "<certificate id=\"../x\"/>"));
    }

    @Test
    void mibFiles() throws Exception {
        Program.Client client = admin();
        // The \\n sequences become \n escapes in the JSON, so the server receives text with real
        // line breaks. The module name TEST-MIB gives the file name TEST-MIB.mib.
        String mib = "-- a test module\\nTEST-MIB DEFINITIONS ::= BEGIN\\ntest OBJECT IDENTIFIER ::= { enterprises 99999 }\\nEND\\n";
        assertAnswer(202, "\"fileName\":\"TEST-MIB.mib\"", client.send("POST", "/mib-files", JSON, "{\"rawFileData\":\"" + mib + "\"}"));
        assertAnswer(200, "\"fileName\":\"TEST-MIB.mib\"", client.get("/mib-files"));

        // Text with no module definition is refused.
        assertAnswer(409, "not a MIB module", client.send("POST", "/mib-files", JSON, "{\"rawFileData\":\"just text\"}"));
        // A body without rawFileData is refused as empty, even when it has a file name.
        assertAnswer(409, "MIB file is empty", client.send("POST", "/mib-files", JSON, "{\"fileName\":\"x.mib\"}"));
    }

    @Test
    void emailSettingsAndQueue() throws Exception {
        Program.Client client = admin();
        // Sending is turned off so the next mail stays queued; the password is stored but comes
        // back as null.
        HttpResponse<String> disabled = client.send("PUT", "/email", JSON,
                "{\"enabled\":false,\"hostname\":\"smtp.example.com\",\"fromAddress\":\"station@example.com\",\"password\":\"pw\"}");
        assertAnswer(200, "\"hostname\":\"smtp.example.com\"", disabled);
        assertTrue(disabled.body().contains("\"password\":null"), disabled.body());

        String request = "{\"sendTo\":\"a@example.com\",\"subject\":\"Queued mail\",\"body\":\"b\"}";
        // A licence request is how this test puts a mail in the queue.
        client.send("POST", "/licenses/request", JSON, request);
        assertAnswer(200, "\"queueSize\":1", client.get("/email"));
        // Clearing empties the queue without sending anything.
        assertEquals(204, client.send("PUT", "/email/clear-queue", null, null).statusCode());
        assertAnswer(200, "\"queueSize\":0", client.get("/email"));

        client.send("POST", "/licenses/request", JSON, request.replace("Queued", "Delivered"));
        // Turning sending on delivers the queued mail, so the queue is empty again and the mail
        // lands in the outbox with CRLF header lines.
        assertAnswer(200, "\"queueSize\":0", client.send("PUT", "/email", JSON, "{\"enabled\":true}"));
        String outbox = outbox();
        // The mail cleared from the queue was never sent.
        assertFalse(outbox.contains("Queued mail"), "cleared from the queue");
        assertTrue(outbox.contains("From: station@example.com\r\nTo: a@example.com\r\nSubject: Delivered mail"), outbox);

        // Resetting sets the sent counter back to 0.
        assertEquals(204, client.send("PUT", "/email/reset-number-sent", null, null).statusCode());
        assertAnswer(200, "\"numberSent\":0", client.get("/email"));
    }

    @Test
    void stationAuditAndConsoleLogs() throws Exception {
        Program.Client client = admin();
        // An empty PUT on /stations leaves an audit entry with this user, method and path.
        client.send("PUT", "/stations", JSON, "{}");
        assertAnswer(200, "\"userName\":\"admin\",\"operation\":\"PUT\",\"target\":\"/stations\"", client.get("/logs/niagara/audit"));
        // A DELETE without a filter removes the audit entries, so the /stations entry is gone
        // afterwards.
        assertAnswer(200, "\"numberProcessed\":", client.send("DELETE", "/logs/niagara/audit", null, null));
        assertFalse(client.get("/logs/niagara/audit").body().contains("\"target\":\"/stations\""));

        assertAnswer(200, "\"severity\":", client.get("/logs/niagara/console"));
        assertAnswer(200, "\"numberProcessed\":",
                client.send("DELETE", "/logs/niagara/console?$filter=severity%20ne%20'ERROR'", null, null));
        assertFalse(client.get("/logs/niagara/console").body().contains("\"severity\":\"WARNING\""));
    }

    /**
     * All the e-mail in the station's outbox, in the program's run folder.
     */
    private static String outbox() throws IOException {
        // environet.run is set by Program.start(), so this needs the program to be started first.
        Path outbox = Path.of(System.getProperty("environet.run"), "niagara/daemonhome/stations/environet/outbox");
        StringBuilder all = new StringBuilder();
        // Files.list gives the files in no set order, and their contents are joined without
        // separators, which is enough for the contains checks that use this.
        try (Stream<Path> files = Files.list(outbox)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                all.append(Files.readString(file, StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }
}
