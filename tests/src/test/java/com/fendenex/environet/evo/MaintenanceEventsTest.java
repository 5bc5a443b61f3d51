package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Maintenance events kept by the station's maintenance scheduler (E22).
 */
class MaintenanceEventsTest {

    private static String event(String start, String end) {
        return "{\"collectionIds\":[\"collection-of-pdu1\"],\"actualStart\":\"" + start + "\",\"scheduledEnd\":\"" + end + "\"}";
    }

    @Test
    void scheduleStartListAndDeleteAnEvent() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        Instant now = Instant.now();
        String inAnHour = now.plusSeconds(3600).toString();
        String inTwoHours = now.plusSeconds(7200).toString();

        HttpResponse<String> refused = client.send("POST", "/maintenance-events", "application/json", event(inTwoHours, inAnHour));
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("must end after it starts"), refused.body());

        HttpResponse<String> created = client.send("POST", "/maintenance-events", "application/json", event(inAnHour, inTwoHours));
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.body().contains("\"state\":\"Scheduled\""), created.body());
        assertTrue(created.body().contains("\"collectionIds\":[\"collection-of-pdu1\"]"), created.body());
        Matcher uuid = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(uuid.find());
        String path = "/maintenance-events/" + uuid.group(1);

        HttpResponse<String> started = client.send("PUT", path, "application/json", "{\"state\":\"Active\"}");
        assertEquals(200, started.statusCode(), started.body());
        assertTrue(started.body().contains("\"state\":\"Active\""), started.body());
        String active = client.get("/maintenance-events?$filter=" + URLEncoder.encode("state eq 'Active'", StandardCharsets.UTF_8)).body();
        assertTrue(active.contains(uuid.group(1)), active);

        assertEquals(204, client.send("DELETE", path, null, null).statusCode());
        assertEquals(404, client.get(path).statusCode());
    }
}
