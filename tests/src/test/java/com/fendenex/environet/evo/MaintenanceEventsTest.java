/*
 * Drives the maintenance-event resource over HTTP through a logged-in client from Program. Each
 * test posts events built by event(), then changes, filters and deletes them, and checks status
 * codes and substrings of the JSON answers. Ids are pulled out of answers with regular
 * expressions, not a JSON parser, so each check depends on the exact field spelling the server
 * writes. The second test first makes its own location, device and rack, because an event names
 * the collections it covers by id.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Maintenance events kept by the station's maintenance scheduler, for the station's device
 * pdu1 and for a device and a rack made in the web application.
 */
class MaintenanceEventsTest {

    /**
     * Uses the default collection id for the event. Start and end are passed through as strings in
     * whatever order the caller gives, so a reversed pair can be sent on purpose.
     */
    private static String event(String start, String end) {
        return event("collection-of-pdu1", start, end);
    }

    /**
     * Builds the JSON by concatenation with no escaping, so the id and both times must hold no
     * quotes or backslashes.
     */
    private static String event(String collectionId, String start, String end) {
        return "{\"collectionIds\":[\"" + collectionId + "\"],\"actualStart\":\"" + start + "\",\"scheduledEnd\":\"" + end + "\"}";
    }

    @Test
    void scheduleStartListAndDeleteAnEvent() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        Instant now = Instant.now();
        String inAnHour = now.plusSeconds(3600).toString();
        String inTwoHours = now.plusSeconds(7200).toString();

        // The end lies an hour before the start, so the server must refuse this with 409 and say
        // why, before any event exists.
        HttpResponse<String> refused = client.send("POST", "/maintenance-events", "application/json", event(inTwoHours, inAnHour));
        assertEquals(409, refused.statusCode());
        assertTrue(refused.body().contains("must end after it starts"), refused.body());

        HttpResponse<String> created = client.send("POST", "/maintenance-events", "application/json", event(inAnHour, inTwoHours));
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.body().contains("\"state\":\"Scheduled\""), created.body());
        assertTrue(created.body().contains("\"collectionIds\":[\"collection-of-pdu1\"]"), created.body());
        // The group captures everything up to the next quote, which is the event's id used in each
        // later request path.
        Matcher uuid = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(uuid.find());
        String path = "/maintenance-events/" + uuid.group(1);

        HttpResponse<String> started = client.send("PUT", path, "application/json", "{\"state\":\"Active\"}");
        assertEquals(200, started.statusCode(), started.body());
        assertTrue(started.body().contains("\"state\":\"Active\""), started.body());
        // URLEncoder turns the spaces here into plus signs, unlike filter() below, which turns
        // them into %20.
        String active = client.get("/maintenance-events?$filter=" + URLEncoder.encode("state eq 'Active'", StandardCharsets.UTF_8)).body();
        assertTrue(active.contains(uuid.group(1)), active);

        // Delete answers 204 with no body, and reading the same path afterwards must give 404.
        assertEquals(204, client.send("DELETE", path, null, null).statusCode());
        assertEquals(404, client.get(path).statusCode());
    }

    @Test
    void eventsForADeviceAndARackChangedEndedAndDeletedTogether() throws Exception {
        Program.Client client = Program.get().client();
        client.login("admin", "admin");
        // A fresh location, device and rack are made each run, so the filters below match only
        // this test's two events.
        String location = field(client.send("POST", "/locations", "application/json", "{\"name\":\"Maintained hall\"}").body(), "id");
        String device = field(client.send("POST", "/devices", "application/json",
                "[{\"name\":\"Maintained\",\"enabled\":true,\"location\":{\"id\":\"" + location + "\"}}]").body(), "collectionId");
        String rack = field(client.send("POST", "/racks", "application/json",
                "{\"name\":\"Maintained rack\",\"location\":{\"id\":\"" + location + "\"}}").body(), "collectionId");
        // Truncated to whole seconds so that the instant sent as text and the epoch milliseconds
        // in the answer agree exactly. For example, 12:00:00Z plus 10800 seconds is sent as
        // 15:00:00Z and must come back as that instant's millisecond count, a multiple of 1000.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String forDevice = field(client.send("POST", "/maintenance-events", "application/json",
                event(device, now.plusSeconds(3600).toString(), now.plusSeconds(7200).toString())).body(), "uuid");
        HttpResponse<String> forRack = client.send("POST", "/maintenance-events", "application/json",
                event(rack, now.plusSeconds(3600).toString(), now.plusSeconds(7200).toString()));
        // The answer names the kind of collection the event covers: here RACK, because the id came
        // from /racks.
        assertTrue(forRack.body().contains("\"type\":\"RACK\""), forRack.body());

        HttpResponse<String> changed = client.send("PUT", "/maintenance-events/" + forDevice, "application/json",
                "{\"scheduledEnd\":\"" + now.plusSeconds(10800) + "\"}");
        // Only scheduledEnd is sent, so the PUT is a partial change; the answer gives the time as
        // epoch milliseconds, not as the ISO text that was posted.
        assertTrue(changed.body().contains("\"scheduledEnd\":" + now.plusSeconds(10800).toEpochMilli()), changed.body());
        assertTrue(changed.body().contains("\"type\":\"DEVICE\""), changed.body());
        // now lies before the start at now plus an hour, so this end is refused.
        assertEquals(409, client.send("PUT", "/maintenance-events/" + forDevice, "application/json",
                "{\"scheduledEnd\":\"" + now + "\"}").statusCode(), "an end before the start");

        // One filter matches either collection, so the bulk PUT and DELETE below each act on
        // exactly the two events made above.
        String both = filter("collectionIds eq '" + device + "' or collectionIds eq '" + rack + "'");
        HttpResponse<String> ended = client.send("PUT", "/maintenance-events?$filter=" + both, "application/json", "{\"state\":\"Complete\"}");
        // numberProcessed counts the events the bulk change touched.
        assertTrue(ended.body().contains("\"numberProcessed\":2"), ended.body());
        assertTrue(client.get("/maintenance-events/" + forDevice).body().contains("\"state\":\"Complete\""));
        HttpResponse<String> deleted = client.send("DELETE", "/maintenance-events?$filter=" + both, null, null);
        assertTrue(deleted.body().contains("\"numberProcessed\":2"), deleted.body());
        assertEquals(404, client.get("/maintenance-events/" + forDevice).statusCode());
    }

    /**
     * URLEncoder produces form encoding, where a space becomes '+', and swapping those for %20
     * gives path-style query encoding. A literal plus in the filter is already %2B by then, so
     * only spaces change: "a eq 'b'" becomes a%20eq%20%27b%27.
     */
    private static String filter(String filter) {
        return URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns the first non-empty string value of the named field; if there is none, the test
     * fails and shows the whole JSON.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }
}
