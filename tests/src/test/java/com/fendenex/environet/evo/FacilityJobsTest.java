/*
 * Runs each facility resource through create, read, filtered listing, update, CSV export and
 * import, and delete against the running program. expect checks status codes and the bodies are
 * checked by substring. Each test logs in its own client through login, and create posts JSON,
 * requires 201 and returns the id that later calls address. Names carry a per-test number, as in
 * CG10a or Site16, so filters, counts and bulk deletes match only that test's items. Updates send
 * version 0 for items created in the same test.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The facility jobs as a user does them through the REST API: circuits, collections with a
 * formula test, control groups, locations, tenants, contacts,
 * custom-field domains, assets, racks and rack feeds. Each creates two items,
 * reads, lists with a filter, updates, exports and imports CSV where offered, deletes, and makes
 * one mistake the program answers with its error.
 */
class FacilityJobsTest {

    /**
     * Content type for JSON bodies. CSV bodies either use CSV or are sent to a .csv path with no
     * type.
     */
    static final String JSON = "application/json";
    private static final String CSV = "text/csv";

    static Program.Client login() throws Exception {
        Program.Client client = Program.get().client();
        // Login must answer 204 before the client is handed back.
        assertEquals(204, client.login("admin", "admin").statusCode());
        return client;
    }

    /** The answer's body, once its status is checked. */
    static String expect(int status, HttpResponse<String> response) {
        // The body is the failure message, so a wrong status shows the server's own error.
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    /** The first value of the JSON field. */
    static String field(String json, String name) {
        // Only a quoted, non-empty value matches, so this helper cannot read bare numbers such as
        // totalCount. Tests check those with contains instead.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }

    static String filter(String filter) {
        // Adds the ?$filter= prefix itself. URLEncoder has already turned any literal + into %2B,
        // so the replacement changes only spaces into %20.
        return "?$filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String create(Program.Client client, String path, String json) throws Exception {
        // Only a 201 passes. Rack feeds and devices answer 200 to POST, so they are created
        // without this helper.
        return field(expect(201, client.send("POST", path, JSON, json)), "id");
    }

    @Test
    void contacts() throws Exception {
        Program.Client client = login();
        String ann = create(client, "/contacts", "{\"name\":\"Ann\",\"company\":\"Northwind\"}");
        create(client, "/contacts", "{\"name\":\"Ben\",\"company\":\"Northwind\"}");
        // A contact without a name is refused with 409.
        assertTrue(expect(409, client.send("POST", "/contacts", JSON, "{\"company\":\"Northwind\"}")).contains("name is required"));

        assertTrue(expect(200, client.get("/contacts" + filter("company eq 'Northwind'"))).contains("\"totalCount\":2"));
        expect(200, client.send("PUT", "/contacts/" + ann, JSON, "{\"id\":\"" + ann + "\",\"name\":\"Ann B\",\"company\":\"Northwind\",\"version\":0}"));
        assertTrue(expect(200, client.get("/contacts/" + ann)).contains("\"name\":\"Ann B\""));
        // The export writes the renamed contact's name and company as adjacent quoted columns.
        assertTrue(expect(200, client.get("/contacts.csv" + filter("company eq 'Northwind'"))).contains("\"Ann B\",\"Northwind\""));
        // Posting text/csv to the same path imports one row instead of reading JSON.
        assertTrue(expect(200, client.send("POST", "/contacts", CSV, "Name,Company\nCid,Northwind\n")).contains("\"numberProcessed\":1"));

        expect(204, client.send("DELETE", "/contacts/" + ann, null, null));
        expect(404, client.get("/contacts/" + ann));
        // Three contacts were made, two by JSON and one by import, and one was deleted alone. That
        // leaves two for the filtered delete.
        assertTrue(expect(200, client.send("DELETE", "/contacts" + filter("company eq 'Northwind'"), null, null)).contains("\"numberProcessed\":2"));
    }

    @Test
    void customFieldDomains() throws Exception {
        Program.Client client = login();
        String floor = create(client, "/custom-field-domains", "{\"name\":\"Floor14\",\"domainType\":\"TENANT\"}");
        create(client, "/custom-field-domains", "{\"name\":\"Owner14\",\"domainType\":\"RACK\"}");
        // A domain without domainType is refused.
        assertTrue(expect(409, client.send("POST", "/custom-field-domains", JSON, "{\"name\":\"Kind14\"}")).contains("type is required"));

        // The filter combines type and name, so exactly the one rack domain matches.
        String racks = expect(200, client.get("/custom-field-domains" + filter("domainType eq 'RACK' and name eq 'Owner14'")));
        assertTrue(racks.contains("\"totalCount\":1"), racks);
        expect(200, client.send("PUT", "/custom-field-domains/" + floor, JSON,
                "{\"id\":\"" + floor + "\",\"name\":\"Level14\",\"domainType\":\"TENANT\",\"version\":0}"));
        assertTrue(expect(200, client.get("/custom-field-domains/" + floor)).contains("\"name\":\"Level14\""));
        expect(204, client.send("DELETE", "/custom-field-domains/" + floor, null, null));
        expect(404, client.get("/custom-field-domains/" + floor));
    }

    @Test
    void locations() throws Exception {
        Program.Client client = login();
        // The whole body is kept to check that it links to the new location's own path.
        String created = expect(201, client.send("POST", "/locations", JSON, "{\"name\":\"Austin11\",\"city\":\"Austin\",\"state\":\"VT\"}"));
        String austin = field(created, "id");
        assertTrue(created.contains("/locations/" + austin + "\""), created);
        create(client, "/locations", "{\"name\":\"Boston11\",\"city\":\"Boston\",\"state\":\"VT\"}");
        // An empty name counts as a missing one.
        assertTrue(expect(409, client.send("POST", "/locations", JSON, "{\"name\":\"\"}")).contains("name is required"));

        assertTrue(expect(200, client.get("/locations" + filter("city eq 'Boston' and state eq 'VT'"))).contains("\"totalCount\":1"));
        expect(200, client.send("PUT", "/locations/" + austin, JSON,
                "{\"id\":\"" + austin + "\",\"name\":\"Austin11b\",\"city\":\"Austin\",\"state\":\"VT\",\"version\":0}"));
        // Between name and city, the export has two empty columns for fields left unset.
        assertTrue(expect(200, client.get("/locations.csv" + filter("state eq 'VT'"))).contains("\"Austin11b\",,,\"Austin\",\"VT\""));
        // The .csv path selects the format, so no content type is sent.
        assertTrue(expect(200, client.send("POST", "/locations.csv", null, "Name,City,State\nChicago11,Chicago,VT\n"))
                .contains("\"numberProcessed\":1"));

        expect(204, client.send("DELETE", "/locations/" + austin, null, null));
        expect(404, client.get("/locations/" + austin));
        // Boston11 and Chicago11 remain in VT after Austin11b is deleted, hence 2.
        assertTrue(expect(200, client.send("DELETE", "/locations" + filter("state eq 'VT'"), null, null)).contains("\"numberProcessed\":2"));
    }

    @Test
    void controlGroups() throws Exception {
        Program.Client client = login();
        String first = create(client, "/control-groups", "{\"name\":\"CG10a\",\"description\":\"Cooling\"}");
        create(client, "/control-groups", "{\"name\":\"CG10b\",\"description\":\"Cooling\"}");
        // Reusing an existing group name is refused as a duplicate.
        assertTrue(expect(409, client.send("POST", "/control-groups", JSON, "{\"name\":\"CG10a\"}")).contains("already exists"));

        assertTrue(expect(200, client.get("/control-groups" + filter("description eq 'Cooling'"))).contains("\"totalCount\":2"));
        expect(200, client.send("PUT", "/control-groups/" + first, JSON, "{\"id\":\"" + first + "\",\"name\":\"CG10c\",\"description\":\"Cooling\",\"version\":0}"));
        assertTrue(expect(200, client.get("/control-groups.csv" + filter("description eq 'Cooling'"))).contains("\"CG10c\",\"Cooling\""));
        assertTrue(expect(200, client.send("POST", "/control-groups.csv", null, "Name,Description\nCG10d,Cooling\n")).contains("\"numberProcessed\":1"));

        expect(204, client.send("DELETE", "/control-groups/" + first, null, null));
        expect(404, client.get("/control-groups/" + first));
        // CG10b and CG10d remain after the single delete.
        assertTrue(expect(200, client.send("DELETE", "/control-groups" + filter("description eq 'Cooling'"), null, null)).contains("\"numberProcessed\":2"));
    }

    @Test
    void assets() throws Exception {
        Program.Client client = login();
        String first = create(client, "/assets", "{\"name\":\"Server15a\"}");
        create(client, "/assets", "{\"name\":\"Server15b\"}");
        // A name of one space is refused as missing, so blank names are not accepted either.
        assertTrue(expect(409, client.send("POST", "/assets", JSON, "{\"name\":\" \"}")).contains("name is required"));

        assertTrue(expect(200, client.get("/assets" + filter("name eq 'Server15b'"))).contains("\"totalCount\":1"));
        expect(200, client.send("PUT", "/assets/" + first, JSON, "{\"id\":\"" + first + "\",\"name\":\"Server15c\",\"version\":0}"));
        assertTrue(expect(200, client.get("/assets.csv")).contains("\"Server15c\""));
        // The import's only column, Path, gives the asset its name.
        assertTrue(expect(200, client.send("POST", "/assets.csv", null, "Path\nServer15d\n")).contains("\"numberProcessed\":1"));

        expect(204, client.send("DELETE", "/assets/" + first, null, null));
        expect(404, client.get("/assets/" + first));
        // The or filter matches the two assets left after Server15c is deleted.
        assertTrue(expect(200, client.send("DELETE", "/assets" + filter("name eq 'Server15b' or name eq 'Server15d'"), null, null))
                .contains("\"numberProcessed\":2"));
    }

    @Test
    void racksAndRackFeeds() throws Exception {
        Program.Client client = login();
        // The location reference object that every rack body below embeds.
        String site = "{\"id\":\"" + create(client, "/locations", "{\"name\":\"Site16\"}") + "\"}";
        String first = create(client, "/racks", "{\"name\":\"R16a\",\"location\":" + site + ",\"rackUnitsFront\":42}");
        create(client, "/racks", "{\"name\":\"R16b\",\"location\":" + site + "}");
        assertTrue(expect(409, client.send("POST", "/racks", JSON, "{\"name\":\"\",\"location\":" + site + "}")).contains("name is required"));

        assertTrue(expect(200, client.get("/racks" + filter("location.name eq 'Site16'"))).contains("\"totalCount\":2"));
        // The update answer carries the path built from site and new rack name, Site16/R16c.
        assertTrue(expect(200, client.send("PUT", "/racks/" + first, JSON,
                "{\"id\":\"" + first + "\",\"name\":\"R16c\",\"location\":" + site + ",\"rackUnitsFront\":40,\"version\":0}")).contains("\"path\":\"Site16/R16c\""));
        // The rack has its own Front Rack Units point, readable through its points list.
        assertTrue(expect(200, client.get("/racks/" + first + "/points")).contains("\"name\":\"Front Rack Units\""));
        // The exported row shows the 40 front units set by the update.
        assertTrue(expect(200, client.get("/racks.csv")).contains("\"Site16\",\"R16c\",\"40\",\"0\""));
        assertTrue(expect(200, client.send("POST", "/racks.csv", null, "Site,Name,Front Rack Units\nSite16,R16d,10\n")).contains("\"numberProcessed\":1"));
        expect(204, client.send("DELETE", "/racks/" + first, null, null));
        expect(404, client.get("/racks/" + first));
        // R16b and R16d remain under Site16.
        assertTrue(expect(200, client.send("DELETE", "/racks" + filter("location.name eq 'Site16'"), null, null)).contains("\"numberProcessed\":2"));

        // Rack feed POST answers 200, so the id is read through expect directly rather than
        // through create.
        String feed = field(expect(200, client.send("POST", "/rack-feeds", JSON, "{\"name\":\"Feed16a\"}")), "id");
        expect(200, client.send("POST", "/rack-feeds", JSON, "{\"name\":\"Feed16b\"}"));
        // A second rack feed with the same name is refused.
        assertTrue(expect(409, client.send("POST", "/rack-feeds", JSON, "{\"name\":\"Feed16b\"}")).contains("already"));
        expect(200, client.send("PUT", "/rack-feeds/" + feed, JSON, "{\"id\":\"" + feed + "\",\"name\":\"Feed16c\",\"version\":0}"));
        assertTrue(expect(200, client.get("/rack-feeds" + filter("name eq 'Feed16c'"))).contains("\"totalCount\":1"));
        expect(204, client.send("DELETE", "/rack-feeds/" + feed, null, null));
        // The deleted feed is checked by a listing that now counts 0, not by a 404 read.
        assertTrue(expect(200, client.get("/rack-feeds" + filter("name eq 'Feed16c'"))).contains("\"totalCount\":0"));
    }

    @Test
    void tenants() throws Exception {
        Program.Client client = login();
        // This TENANT domain gives tenants the Floor12 custom field that the update sets and the
        // export shows as a #Floor12 column.
        create(client, "/custom-field-domains", "{\"name\":\"Floor12\",\"domainType\":\"TENANT\"}");
        String first = create(client, "/tenants", "{\"name\":\"T12a\",\"tenantId\":\"Anchor\"}");
        create(client, "/tenants", "{\"name\":\"T12b\",\"tenantId\":\"Anchor\"}");
        // A tenant without a name is refused.
        assertTrue(expect(409, client.send("POST", "/tenants", JSON, "{\"tenantId\":\"Anchor\"}")).contains("name is required"));

        assertTrue(expect(200, client.get("/tenants" + filter("tenantId eq 'Anchor'"))).contains("\"totalCount\":2"));
        // The update body is the GET answer edited in place: the tenant is renamed and the custom
        // field Floor12 is set to 3. String.replace changes every match, so each
        // "derivedFormula":"0" becomes "30", and the export row shows 30 three times.
        String tenant = expect(200, client.get("/tenants/" + first)).replace("\"name\":\"T12a\"", "\"name\":\"T12c\"")
                .replace("\"customFields\":{}", "\"customFields\":{\"Floor12\":\"3\"}").replace("\"derivedFormula\":\"0\"", "\"derivedFormula\":\"30\"");
        assertTrue(expect(200, client.send("PUT", "/tenants/" + first, JSON, tenant)).contains("\"name\":\"T12c\""));
        String csv = expect(200, client.get("/tenants.csv" + filter("tenantId eq 'Anchor'")));
        assertTrue(csv.contains("\"#Floor12\"") && csv.contains("\"T12c\",\"Anchor\",,,,\"\",\"30\",\"30\",\"30\",\"\",\"T12c/Amps Sum\",\"T12c/Max Load\",\"T12c/kWh Net\",\"3\""), csv);
        // The # column header imports a value into the Floor12 custom field.
        assertTrue(expect(200, client.send("POST", "/tenants.csv", null, "Name,Tenant ID,Amps Allocated,#Floor12\nT12d,Anchor,16,2\n"))
                .contains("\"numberProcessed\":1"));

        expect(204, client.send("DELETE", "/tenants/" + first, null, null));
        expect(404, client.get("/tenants/" + first));
        // T12b and T12d remain after the single delete.
        assertTrue(expect(200, client.send("DELETE", "/tenants" + filter("tenantId eq 'Anchor'"), null, null)).contains("\"numberProcessed\":2"));
    }

    @Test
    void circuits() throws Exception {
        Program.Client client = login();
        String site = create(client, "/locations", "{\"name\":\"Site8\"}");
        String rack = create(client, "/racks", "{\"name\":\"R8\",\"location\":{\"id\":\"" + site + "\"}}");
        // POST /devices takes an array and answers 200. The id is wrapped as the reference object
        // the circuit bodies use.
        String device = "{\"id\":\"" + field(expect(200, client.send("POST", "/devices", JSON,
                "[{\"name\":\"PDU8\",\"enabled\":true,\"location\":{\"id\":\"" + site + "\"}}]")), "id") + "\"}";
        // An LN circuit takes a single phase. The LL circuit below takes two, BC.
        String first = create(client, "/circuits", "{\"name\":\"C8a\",\"device\":" + device + ",\"circuitType\":\"LN\",\"phase\":\"A\",\"isInput\":false}");
        create(client, "/circuits", "{\"name\":\"C8b\",\"device\":" + device + ",\"circuitType\":\"LL\",\"phase\":\"BC\",\"rackId\":\"" + rack + "\"}");
        // Phase A alone does not match an LL circuit and is refused.
        assertTrue(expect(409, client.send("POST", "/circuits", JSON, "{\"name\":\"C8c\",\"device\":" + device + ",\"circuitType\":\"LL\",\"phase\":\"A\"}"))
                .contains("does not match circuit type LL"));

        assertTrue(expect(200, client.get("/circuits" + filter("device.name eq 'PDU8'"))).contains("\"totalCount\":2"));
        // rackFeedName names the feed by its name, not by an id.
        expect(200, client.send("PUT", "/circuits/" + first, JSON, "{\"id\":\"" + first + "\",\"name\":\"C8d\",\"device\":" + device
                + ",\"circuitType\":\"LN\",\"phase\":\"B\",\"rackFeedName\":\"Feed8a\",\"version\":0}"));
        assertTrue(expect(200, client.get("/circuits/" + first)).contains("\"rackFeedName\":\"Feed8a\""));
        // A bulk update by filter sets isInput on both circuits, which is why the export row below
        // reads Input.
        assertTrue(expect(200, client.send("PUT", "/circuits" + filter("device.name eq 'PDU8'"), JSON, "{\"isInput\":true}")).contains("\"numberProcessed\":2"));
        // The exported columns are name, site, device, type, direction, then phase B from the
        // earlier update.
        assertTrue(expect(200, client.get("/circuits.csv" + filter("device.name eq 'PDU8'"))).contains("\"C8d\",\"Site8\",\"PDU8\",\"LN\",\"Input\",\"B\""));
        // a rack feed named in the import is created with it
        assertTrue(expect(200, client.send("POST", "/circuits.csv", null,
                "Circuit Display Name,Site,Device,Circuit Type,Direction,Phase,Rack Feed\nC8e,Site8,PDU8,LN,Output,C,Feed8b\n")).contains("\"numberProcessed\":1"));
        // C8e is found by the feed name its import row gave.
        assertTrue(expect(200, client.get("/circuits" + filter("rackFeedName eq 'Feed8b'"))).contains("\"name\":\"C8e\""));

        expect(204, client.send("DELETE", "/circuits/" + first, null, null));
        expect(404, client.get("/circuits/" + first));
        // C8b and C8e remain after the single delete.
        assertTrue(expect(200, client.send("DELETE", "/circuits" + filter("device.name eq 'PDU8'"), null, null)).contains("\"numberProcessed\":2"));
    }

    @Test
    void collectionsWithFormulaTest() throws Exception {
        Program.Client client = login();
        String site = create(client, "/locations", "{\"name\":\"Site9\"}");
        // The whole body is kept rather than going through create, because its collectionId is
        // needed too.
        String rack = expect(201, client.send("POST", "/racks", JSON, "{\"name\":\"R9\",\"location\":{\"id\":\"" + site + "\"},\"rackUnitsFront\":42}"));
        String tenant = expect(201, client.send("POST", "/tenants", JSON, "{\"name\":\"T9\"}"));
        String rackCollection = field(rack, "collectionId");
        String tenantCollection = field(tenant, "collectionId");

        // Finds the rack's own Front Rack Units point, which becomes the tenant collection's
        // input.
        String points = expect(200, client.get("/collections/" + rackCollection + "/points" + filter("name eq 'Front Rack Units'")));
        String point = field(points, "id");
        // A PATCH with only id and inputPoints makes the rack's point an input of the tenant's
        // collection.
        expect(204, client.send("PATCH", "/collections/" + tenantCollection, JSON,
                "{\"id\":\"" + tenantCollection + "\",\"inputPoints\":[{\"id\":\"" + point + "\"}]}"));
        // The input point is listed with its full site/rack/point path.
        assertTrue(expect(200, client.get("/collections/" + tenantCollection + "/input-points")).contains("\"pointPath\":\"Site9/R9/Front Rack Units\""));
        // A collection may not take its own point as an input, so the rack collection refuses it.
        assertTrue(expect(409, client.send("PATCH", "/collections/" + rackCollection, JSON,
                "{\"id\":\"" + rackCollection + "\",\"inputPoints\":[{\"id\":\"" + point + "\"}]}")).contains("cannot be one of its input points"));

        // Only the spaces change in the replacement, because URLEncoder has already encoded the
        // literal + as %2B. The formula works out as max(2, 3) = 3, then 3 * 3.5 = 10.5.
        String formula = URLEncoder.encode("max(2, 3) * (1 + 2.5)", StandardCharsets.UTF_8).replace("+", "%20");
        // With precision=1, the value keeps one decimal: 10.5.
        assertTrue(expect(200, client.get("/collections/" + tenantCollection + "/test-formula?precision=1&formula=" + formula))
                .contains("\"value\":\"10.5\""));

        // Removing the only input leaves the list with totalCount 0.
        expect(204, client.send("DELETE", "/collections/" + tenantCollection + "/input-points/" + point, null, null));
        assertTrue(expect(200, client.get("/collections/" + tenantCollection + "/input-points")).contains("\"totalCount\":0"));
        // Reading a single collection by id answers 501.
        expect(501, client.get("/collections/" + tenantCollection));
    }
}
