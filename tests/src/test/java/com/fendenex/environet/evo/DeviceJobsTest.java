/*
 * Drives the device, device-template and point endpoints of the running program over HTTP, and
 * checks each answer by substring or regex on its body. locationAndTemplate logs in one shared
 * client, creates a location and imports a template, and it leaves client, locationId and
 * templateId in static fields. Every test and helper reads those fields, so that method must run
 * first. Request bodies are written with single quotes, and json swaps them for double quotes
 * before they are sent or Base64-encoded. createDevice attaches the template only to devices that
 * are to be networked.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Devices, device templates and points, with the station's components and points
 * behind them. The station has no licence, so a networked device can only be added disabled.
 */
class DeviceJobsTest {

    /**
     * The template has one point whose value is the constant 32 and one point read over SNMP.
     * base64 turns its quotes before encoding it for the templateBytesAsBase64 field.
     */
    static final String TEMPLATE = "{'name':'t','enabled':true,'dashboard':{},"
            + "'networkConfig':{'networkProtocol':'SNMP','port':161,'snmpConfig':{'version':'V2C','communityString':'public'}},"
            + "'collection':{'outputPoints':[{'name':'Rated amps','type':'NUMERIC','proxyConfig':{'valueSource':'CONSTANT','derivedFormula':'32'}},"
            + "{'name':'Description','type':'STRING','proxyConfig':{'valueSource':'SNMP'},'snmpConfig':{'oid':'1.3.6.1.2.1.1.1.0','dataType':'STRING_TYPE'}}]}}";

    /**
     * Set once in locationAndTemplate and shared as one logged-in session by all tests and
     * helpers.
     */
    static Program.Client client;
    static String locationId;
    static String templateId;

    @BeforeAll
    static void locationAndTemplate() throws Exception {
        client = Program.get().client();
        client.login("admin", "admin");
        locationId = field(post("/locations", "{'name':'Device hall'}").body(), "id");
        // Two templates are imported in one request. The second carries bytes the server cannot
        // read, so the answer counts one processed and holds that read error, and the next line
        // checks both.
        HttpResponse<String> imported = post("/device-templates", "[{'name':'Hall PDU','templateVersion':4,'networkProtocol':'SNMP','templateBytesAsBase64':'"
                + base64(TEMPLATE) + "'},{'name':'Broken','templateVersion':4,'templateBytesAsBase64':'e25vdA=='}]");
        assertTrue(imported.body().contains("\"numberProcessed\":1") && imported.body().contains("could not be read"), imported.body());
        // The id is read back by filtering on the imported name. field takes the first "id" in the
        // list answer.
        templateId = field(client.get("/device-templates?$filter=" + filter("name eq 'Hall PDU'")).body(), "id");
    }

    @Test
    void deviceTemplates() throws Exception {
        // This renames the template the other tests share. They hold it by templateId, so only
        // name filters see the change.
        HttpResponse<String> renamed = send("PUT", "/device-templates/" + templateId, "{'id':'" + templateId + "','name':'Hall PDU v2','networkProtocol':'SNMP'}");
        assertTrue(renamed.body().contains("\"name\":\"Hall PDU v2\""), renamed.body());

        // applied to a new device: its points come from the template, into the station too
        String deviceId = createDevice("From template", false, true);
        String points = client.get("/devices/" + deviceId + "/points").body();
        assertTrue(points.contains("\"name\":\"Description\""), points);
        // A live value of 32 is the constant formula of the template's Rated amps point, now on
        // the new device.
        assertTrue(points.contains("\"liveValue\":\"32\""), points);

        // A template without networkConfig is refused with this message. The same name with the
        // full template is accepted on the next line.
        HttpResponse<String> refused = post("/device-templates", "[{'name':'Other','templateVersion':4,'templateBytesAsBase64':'"
                + base64("{'name':'o','enabled':true}") + "'}]");
        assertTrue(refused.body().contains("A network protocol is required."), refused.body());
        post("/device-templates", "[{'name':'Other','templateVersion':4,'templateBytesAsBase64':'" + base64(TEMPLATE) + "'}]");
        String otherId = field(client.get("/device-templates?$filter=" + filter("name eq 'Other'")).body(), "id");
        // The delete answers 204. Afterwards a name filter finds 0 of that template, while the
        // renamed one still counts 1.
        assertEquals(204, send("DELETE", "/device-templates/" + otherId, null).statusCode());
        assertEquals(0, count(client.get("/device-templates?$filter=" + filter("name eq 'Other'")).body()));
        assertEquals(1, count(client.get("/device-templates?$filter=" + filter("name eq 'Hall PDU v2'")).body()));
    }

    @Test
    void devices() throws Exception {
        // This device is enabled but not networked, so the licence check does not refuse it the
        // way it refuses PDU 2 below.
        String deviceId = createDevice("PDU 1", true, false);
        HttpResponse<String> refused = post("/devices", "[{'name':'PDU 2','enabled':true,'location':{'id':'" + locationId
                + "'},'deviceTemplate':{'id':'" + templateId + "'},'networkConfig':{'networkProtocol':'SNMP','ipAddress':'127.0.0.2'}}]");
        assertTrue(refused.body().contains("The license does not allow any more enabled devices."), refused.body());
        String networkedId = createDevice("PDU 3", false, true);

        assertEquals(1, count(client.get("/devices?$filter=" + filter("name eq 'PDU 1'")).body()));
        assertTrue(client.get("/devices/" + deviceId).body().contains("\"name\":\"PDU 1\""));
        String csv = client.get("/devices.csv?$filter=" + filter("name eq 'PDU 1'")).body();
        // The CSV export begins with a byte order mark, U+FEFF, before the quoted Site header.
        assertTrue(csv.startsWith("\uFEFF\"Site\"") && csv.contains("\"PDU 1\""), csv);
        // Two rows are imported. The row with Enabled "maybe" is rejected, so one is processed and
        // the error names the Enabled column.
        HttpResponse<String> imported = client.send("PUT", "/devices", "text/csv", "Site,Device Name,Enabled\nDevice hall,PDU 4,true\nDevice hall,PDU 5,maybe\n");
        assertTrue(imported.body().contains("\"numberProcessed\":1") && imported.body().contains("Enabled"), imported.body());

        // Sets the description on every enabled device in the hall, whichever test made it. An
        // empty errorMessages list shows none failed.
        HttpResponse<String> bulk = send("PUT", "/devices?$filter=" + filter("location.id eq '" + locationId + "' and enabled eq true"), "{'description':'bulk'}");
        assertTrue(bulk.body().contains("\"errorMessages\":[]"), bulk.body());
        assertTrue(client.get("/devices/" + deviceId).body().contains("\"description\":\"bulk\""));

        // Ping answers 409 for a device without a network config. It answers 204 for the networked
        // one, and so does force-poll.
        assertEquals(409, client.get("/devices/" + deviceId + "/ping").statusCode(), "not networked");
        assertEquals(204, client.get("/devices/" + networkedId + "/ping").statusCode());
        assertEquals(204, client.get("/devices/" + networkedId + "/force-poll").statusCode());
        createDevice("PDU 6", false, true);
        // Copies the networked device's point configuration to every device the filter matches.
        // The answer names the copied Rated amps point.
        HttpResponse<String> copied = send("PUT", "/devices/" + networkedId + "/point-config?$filter=" + filter("name eq 'PDU 6'"), null);
        assertTrue(copied.body().contains("Point configuration copied: Rated amps"), copied.body());
        // The dashboard is copied to the single device the filter matches, PDU 1.
        copied = send("PUT", "/devices/" + networkedId + "/dashboard?$filter=" + filter("name eq 'PDU 1'"), null);
        assertTrue(copied.body().contains("\"numberProcessed\":1"), copied.body());

        assertEquals(204, send("DELETE", "/devices/" + deviceId, null).statusCode());
        assertEquals(0, count(client.get("/devices?$filter=" + filter("name eq 'PDU 1'")).body()));
    }

    @Test
    void points() throws Exception {
        // The new point goes into the collection of the enabled, non-networked Sensor device.
        String collectionId = field(client.get("/devices/" + createDevice("Sensor", true, false)).body(), "collectionId");
        String point = "{'name':'Setpoint','collectionId':'" + collectionId + "','type':'NUMERIC','precision':1,"
                + "'proxyConfig':{'valueSource':'CONSTANT','derivedFormula':'21.5'}";
        // The body has no id or version, so this is a create. The station then publishes the
        // constant 21.5 as the live value.
        String pointId = field(post("/points", point + "}").body(), "id");
        assertTrue(client.get("/points/" + pointId).body().contains("\"liveValue\":\"21.5\""), "published by the station");

        // setLiveValue writes the live value directly. With precision 1, the 23.25 sent comes back
        // as 23.3.
        send("PUT", "/points/" + pointId, point + ",'id':'" + pointId + "','version':0,'liveValue':'23.25','setLiveValue':true}");
        assertTrue(client.get("/points/" + pointId).body().contains("\"liveValue\":\"23.3\""));
        // The filter matches only the Sensor's collection, which holds this one point, so one is
        // processed.
        HttpResponse<String> bulk = send("PUT", "/points?$filter=" + filter("collectionId eq '" + collectionId + "'"), "{'enabled':false}");
        assertTrue(bulk.body().contains("\"numberProcessed\":1"), bulk.body());

        assertEquals(204, send("DELETE", "/points/" + pointId, null).statusCode());
        assertEquals(404, client.get("/points/" + pointId).statusCode());
        // a numeric point's alarm is on when one of its limits is
        String limited = post("/points", point.replace("Setpoint", "Limited") + ",'alarmConfig':{'highLimitEnabled':true,'highLimit':'30'}}").body();
        // Only highLimitEnabled is sent, yet the answer's alarmConfig comes back enabled.
        assertTrue(limited.contains("\"alarmConfig\":{\"enabled\":true"), limited);
    }

    private static String createDevice(String name, boolean enabled, boolean networked) throws Exception {
        // A networked device gets the template and an SNMP network config at a loopback address. A
        // plain one gets only name, enabled flag and location. The array of one must report one
        // processed, and the id returned is the first "id" in the answer.
        String device = "{'name':'" + name + "','enabled':" + enabled + ",'location':{'id':'" + locationId + "'}"
                + (networked ? ",'deviceTemplate':{'id':'" + templateId + "'},'networkConfig':{'networkProtocol':'SNMP','ipAddress':'127.0.0.2'}" : "");
        HttpResponse<String> created = post("/devices", "[" + device + "}]");
        assertTrue(created.body().contains("\"numberProcessed\":1"), created.body());
        return field(created.body(), "id");
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return send("POST", path, body);
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // With a null body, neither a content type nor a body is sent. Otherwise the body goes as
        // JSON with its quotes swapped.
        return client.send(method, path, body == null ? null : "application/json", body == null ? null : json(body));
    }

    private static String base64(String json) {
        // Quotes are swapped before encoding, so the server decodes real JSON from UTF-8 bytes.
        return Base64.getEncoder().encodeToString(json(json).getBytes(StandardCharsets.UTF_8));
    }

    private static String json(String text) {
        // Every single quote becomes a double quote, so no name or value written through this may
        // contain an apostrophe.
        return text.replace('\'', '"');
    }

    private static String filter(String filter) {
        // URLEncoder writes a space as + and a literal + as %2B, so the replacement afterwards
        // changes only spaces. For example, name eq 'PDU 1' becomes name%20eq%20%27PDU%201%27.
        return URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static int count(String queryResult) {
        // totalCount is an unquoted number in list answers, which field reads because the quote is
        // optional.
        return Integer.parseInt(field(queryResult, "totalCount"));
    }

    /**
     * The first value of the field in a JSON text.
     */
    private static String field(String json, String name) {
        // The optional quote lets this read quoted and bare values alike, stopping at a quote,
        // comma or brace. For example, "totalCount":2, gives 2 and "id":"x1" gives x1.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        // When the field is missing, the test fails and shows the whole body.
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }
}
