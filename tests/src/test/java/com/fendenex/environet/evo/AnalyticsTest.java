/*
 * Checks history, data set and metadata endpoints through the running program, logged in as admin.
 * makeHistoryPoint creates a uniquely named location, a PDU device on it and a Celsius point with
 * history on. It then sets the point's values in turn with setValue, which reads the point and
 * sends it back with a new live value, so the station records each value that passes the change
 * tolerance. Responses are not parsed: field and fields pull values out of the raw JSON with a
 * regular expression, and query builds a URL-encoded parameter. The unit conversion test changes a
 * station-wide setting and always sets it back to NONE.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Trend histories and their summaries, data sets and the UI metadata, on a
 * temperature point of a device the test makes, whose values the test sets and whose history the
 * station records; then the rules they rest on.
 */
class AnalyticsTest {

    private static final String JSON = "application/json";

    @Test
    void trendHistories() throws Exception {
        Program.Client client = login();
        // With a change tolerance of 0.5, the values 20, 20.2 and 21 give records 20 and 21 only.
        Point point = makeHistoryPoint(client, "20", "20.2", "21");
        // filters send times to the station to the second
        Thread.sleep(1100);
        setValue(client, point.id, "23");

        String summaries = expect(200, client.get("/history-summaries" + query("$filter", "point.id eq '" + point.id + "'")));
        // There are three records, 20, 21 and 23, and the units are reported as °C.
        assertTrue(summaries.contains("\"totalCount\":1") && summaries.contains("\"currentRecords\":3")
                && summaries.contains("\"state\":\"NORMAL\"") && summaries.contains("\"units\":\"\u00b0C\""), summaries);
        String history = field(summaries, "categoryId");
        assertTrue(expect(200, client.get("/history-summaries" + history)).contains("\"pointType\":\"NUMERIC\""));

        // 20.2 is within the change tolerance of 20, so it was not recorded
        String records = expect(200, client.get("/histories" + query("$filter", "historySummaryCategoryId eq '" + history + "'")));
        assertEquals(List.of("20.0", "21.0", "23.0"), fields(records, "value"));
        List<String> ids = fields(records, "categoryId");
        // The third record's timestamp is read as epoch milliseconds and cut to whole seconds for
        // the range filter.
        String since = Instant.ofEpochMilli(Long.parseLong(fields(records, "timestamp").get(2))).truncatedTo(ChronoUnit.SECONDS).toString();
        String range = "historySummaryCategoryId eq '" + history + "' and timestamp ge '" + since + "'";
        assertEquals(List.of("23.0"), fields(expect(200, client.get("/histories" + query("$filter", range))), "value"));

        // ids.get(1) is the record with the value 21.0.
        assertTrue(expect(200, client.send("PUT", "/histories" + ids.get(1), JSON, "{\"value\":\"25.5\"}")).contains("\"value\":\"25.5\""));
        // Deleting by the range removes only the record for 23.
        assertTrue(expect(200, client.send("DELETE", "/histories" + query("$filter", range), null, null)).contains("\"numberProcessed\":1"));
        assertEquals(List.of("20.0", "25.5"), fields(expect(200, client.get("/histories" + query("$filter",
                "historySummaryCategoryId eq '" + history + "'"))), "value"));

        expect(204, client.send("DELETE", "/history-summaries" + history, null, null));
        expect(404, client.get("/history-summaries" + history));
    }

    @Test
    void dataSets() throws Exception {
        Program.Client client = login();
        Point point = makeHistoryPoint(client, "20", "21", "23");
        // Each listed data set category must answer 200, even with no entries asked for.
        for (String category : new String[] {"alarm", "asset", "circuit", "device", "group", "location", "maintenance", "point", "rack", "tenant"}) {
            expect(200, client.get("/data-sets/" + category));
        }

        // Entries are split by semicolons and options by commas; the comma inside sum(avg\,max) is
        // escaped so it stays in the function's argument. The max entry is hidden, so it is
        // computed for total but not returned.
        String entries = "Temp,label:avg,timeframe:user_defined,start:2020-01-01T00:00:00Z,rollup:timeframe,rollupfunction:average;"
                + "Temp,label:max,timeframe:user_defined,start:2020-01-01T00:00:00Z,rollup:timeframe,rollupfunction:max,hidden:true;"
                + "total,function:sum(avg\\,max);HISTORY_STATE";
        String points = expect(200, client.get("/data-sets/point" + query("$filter", "categoryId eq '" + point.id + "'") + "&"
                + query("entries", entries).substring(1)));
        assertTrue(points.contains("\"totalCount\":1"), points);
        assertEquals(List.of("avg", "total", "HISTORY_STATE"), fields(points, "label"));
        // the average of 20, 21 and 23 at the point's precision; 21.3 plus the hidden maximum 23
        assertEquals(List.of("21.3", "44.3", "NORMAL"), fields(points, "value"));

        // An entry with the function median is expected to be refused with 409.
        expect(409, client.get("/data-sets/point" + query("entries", "x,function:median(avg)")));

        String devices = expect(200, client.get("/data-sets/device" + query("$filter", "displayName eq '" + point.deviceName + "'")
                + "&" + query("entries", "Temp;ALARM_COUNT").substring(1)));
        // The device data set gives the point's latest value, 23.0, under the entry Temp, and an
        // alarm count of 0.
        assertEquals(List.of("23.0", "0"), fields(devices, "value"));
    }

    @Test
    void metadata() throws Exception {
        Program.Client client = login();
        Point point = makeHistoryPoint(client, "20");
        assertTrue(expect(200, client.get("/meta")).contains("\"timezoneOffset\""));
        assertTrue(expect(200, client.get("/meta/units")).contains("\"CELSIUS\""));
        assertTrue(expect(200, client.get("/meta/dataset")).contains("{\"displayName\":\"Daily\",\"value\":\"DAILY\"}"));
        // The categories endpoint without a category is expected to answer 501 Not Implemented.
        expect(501, client.get("/meta/dataset/categories"));
        String device = expect(200, client.get("/meta/dataset/categories/device" + query("$filter", "categoryId eq '" + point.deviceId + "'")));
        // The device's categories include ALARM_COUNT and the device's point Temp, which is marked
        // numeric and historical.
        assertTrue(device.contains("{\"name\":\"ALARM_COUNT\"") && device.contains("{\"name\":\"Temp\",\"type\":\"NUMERIC_HISTORICAL\",\"numeric\":true,\"historical\":true"), device);
        assertTrue(expect(200, client.get("/meta/points" + query("$filter", "id eq '" + point.id + "'"))).contains("\"numericPoints\":1"));
        assertTrue(expect(200, client.get("/meta/devices")).contains("\"deviceTypes\""));
        assertTrue(expect(200, client.get("/meta/reports")).contains("\"groups\""));
        assertTrue(expect(200, client.get("/meta/reportlets")).contains("\"groups\""));
        assertTrue(expect(200, client.get("/meta/tenants")).contains("\"customFields\""));
    }

    @Test
    void dataSetQueriesAreCheckedBeforeTheyRun() throws Exception {
        Program.Client client = login();
        // Each of these is refused with 409 before it runs: an unknown category (points), a
        // repeated entry, the rollup weekly, and histories with no filter.
        expect(409, client.get("/data-sets/points"));
        expect(409, client.get("/data-sets/point?entries=Temp;Temp"));
        expect(409, client.get("/data-sets/point" + query("entries", "Temp,rollup:weekly")));
        expect(409, client.get("/histories"));
    }

    @Test
    void historyValuesFollowTheStationsUnitConversion() throws Exception {
        Program.Client client = login();
        Point point = makeHistoryPoint(client, "20");
        try {
            expect(204, client.send("PUT", "/stations", JSON, "{\"unitConversion\":\"ENGLISH\"}"));
            String history = field(expect(200, client.get("/history-summaries" + query("$filter", "point.id eq '" + point.id + "'"))), "categoryId");
            String records = expect(200, client.get("/histories" + query("$filter", "historySummaryCategoryId eq '" + history + "'")));
            // With ENGLISH conversion the stored 20 °C is shown as 68.0, since 20 × 9/5 + 32 = 68.
            assertEquals(List.of("68.0"), fields(records, "value"));
            // an edit is given in the shown units too: 77 F is kept as 25 C
            expect(200, client.send("PUT", "/histories" + field(records, "categoryId"), JSON, "{\"value\":\"77\"}"));
            expect(204, client.send("PUT", "/stations", JSON, "{\"unitConversion\":\"NONE\"}"));
            assertEquals(List.of("25.0"), fields(expect(200, client.get("/histories" + query("$filter",
                    "historySummaryCategoryId eq '" + history + "'"))), "value"));
        } finally {
            // The conversion is a station-wide setting, so it is always set back to NONE, even
            // when an assertion fails, so other tests see Celsius.
            client.send("PUT", "/stations", JSON, "{\"unitConversion\":\"NONE\"}");
        }
    }

    /** A point of a new device, in Celsius with one decimal, given the values in turn. */
    private static Point makeHistoryPoint(Program.Client client, String... values) throws Exception {
        // A random eight-character suffix keeps the location and device names unique, so filters
        // on the device's display name find only this test's device.
        String name = "A" + UUID.randomUUID().toString().substring(0, 8);
        Point point = new Point();
        String site = field(expect(201, client.send("POST", "/locations", JSON, "{\"name\":\"" + name + "\"}")), "id");
        String devices = expect(200, client.send("POST", "/devices", JSON, "[{\"name\":\"" + name + "\",\"deviceType\":\"PDU\","
                + "\"enabled\":true,\"location\":{\"id\":\"" + site + "\"}}]"));
        point.deviceId = field(devices, "id");
        point.deviceName = name;
        // The point's constant formula and its first live value are both values[0]. forceInterval
        // 0 leaves only the change tolerance of 0.5 to decide what is recorded.
        String pointJson = expect(201, client.send("POST", "/points", JSON, "{\"name\":\"Temp\",\"collectionId\":\""
                + field(devices, "collectionId") + "\",\"type\":\"NUMERIC\",\"units\":\"CELSIUS\",\"precision\":1,"
                + "\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"" + values[0] + "\"},"
                + "\"historyConfig\":{\"enabled\":true,\"changeTolerance\":\"0.5\",\"forceInterval\":0},"
                + "\"liveValue\":\"" + values[0] + "\",\"setLiveValue\":true}"));
        point.id = field(pointJson, "id");
        for (int i = 1; i < values.length; i++) {
            setValue(client, point.id, values[i]);
        }
        return point;
    }

    private static void setValue(Program.Client client, String pointId, String value) throws Exception {
        // Sends back the whole point as read, which carries its current version, so the caller
        // does not need to track versions.
        String current = expect(200, client.get("/points/" + pointId));
        // The first liveValue is replaced. A setLiveValue of null is turned into true so the
        // station takes the new value.
        expect(200, client.send("PUT", "/points/" + pointId, JSON, current
                .replaceFirst("\"liveValue\":\"[^\"]*\"", "\"liveValue\":\"" + value + "\"")
                .replace("\"setLiveValue\":null", "\"setLiveValue\":true")));
    }

    private static final class Point {
        String id;
        String deviceId;
        String deviceName;
    }

    private static Program.Client login() throws Exception {
        Program.Client client = Program.get().client();
        assertEquals(204, client.login("admin", "admin").statusCode());
        return client;
    }

    private static String expect(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    private static String query(String name, String value) {
        // Only the value is encoded. URLEncoder writes spaces as "+", which are turned into %20;
        // for example the value a eq 'b' gives ?$filter=a%20eq%20%27b%27.
        return "?" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String field(String json, String name) {
        List<String> values = fields(json, name);
        // Fails the test, showing the whole JSON, when the field is absent.
        assertTrue(!values.isEmpty(), name + " in " + json);
        return values.get(0);
    }

    /** The values of the field wherever it stands, in order; text values without their quotes. */
    private static List<String> fields(String json, String name) {
        // Matches a quoted string with no quotes inside it (group 2) or a plain number (group 3).
        // Booleans, nulls, objects and arrays are skipped; for example "value":"21.3" gives 21.3
        // and "timestamp":123 gives 123.
        Matcher matcher = Pattern.compile("\"" + name + "\":(\"([^\"]*)\"|(-?[0-9.]+))").matcher(json);
        List<String> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return values;
    }
}
