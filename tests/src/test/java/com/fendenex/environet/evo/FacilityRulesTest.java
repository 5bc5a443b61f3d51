/*
 * Checks the validation rules of the facility services over HTTP, using FacilityJobsTest's login,
 * create, expect and field helpers through static imports. Each test logs in on its own client,
 * sends requests, and asserts on status codes and on substrings of the response bodies instead of
 * parsing JSON. The CSV cases post raw text with a null content type. The locking cases send the
 * same versioned PUT twice. The formula cases query one collection's test-formula endpoint with
 * URL-encoded formulas.
 */
package com.fendenex.environet.evo;

import static com.fendenex.environet.evo.FacilityJobsTest.JSON;
import static com.fendenex.environet.evo.FacilityJobsTest.create;
import static com.fendenex.environet.evo.FacilityJobsTest.expect;
import static com.fendenex.environet.evo.FacilityJobsTest.field;
import static com.fendenex.environet.evo.FacilityJobsTest.login;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The rules the facility services enforce: CSV imports, optimistic locking and the formula test.
 */
class FacilityRulesTest {

    @Test
    void csvImportErrors() throws Exception {
        Program.Client client = login();
        // a required column missing refuses the whole file
        assertTrue(expect(409, client.send("POST", "/contacts.csv", null, "Company\nAcme\n")).contains("missing the required column \"Name\""));
        // a bad row is reported by its row number
        String racks = expect(200, client.send("POST", "/racks.csv", null, "Site,Name,Front Rack Units\nNowhere,RX1,1\nNowhere,RX2,many\n"));
        // Rows are counted with the header as row 1, so RX1 is Row 2 and RX2 is Row 3; each row is
        // checked on its own, and both errors come back together in one 200 response.
        assertTrue(racks.contains("\"name\":\"Row 2\",\"message\":\"No site named \\\"Nowhere\\\" was found.\"")
                && racks.contains("\"name\":\"Row 3\",\"message\":\"The value of Front Rack Units is not a valid number.\""), racks);
        // The body has two data rows: CsvSite with an unknown contact, and a row of two empty
        // cells that has no name.
        String locations = expect(200, client.send("POST", "/locations.csv", null, "Name,Contact Name\nCsvSite,Nobody\n,\n"));
        // numberMatched counts both data rows, but numberProcessed stays 0 because each row has
        // its own error; the contact message is matched only by its start.
        assertTrue(locations.contains("\"numberMatched\":2,\"numberProcessed\":0") && locations.contains("No contact named")
                && locations.contains("\"name\":\"Row 3\",\"message\":\"A site name is required.\""), locations);
        // The unbalanced brace makes the Amps Allocated value an invalid formula, which is
        // reported in the row results, not as a refusal of the whole file.
        String tenants = expect(200, client.send("POST", "/tenants.csv", null, "Name,Amps Allocated\nTX1,{nothing\n"));
        assertTrue(tenants.contains("The formula in Amps Allocated is not valid."), tenants);
    }

    @Test
    void staleVersionsAreRefused() throws Exception {
        Program.Client client = login();
        String group = create(client, "/control-groups", "{\"name\":\"Locked\"}");
        // The record is created with version 0; the first PUT is accepted and changes the stored
        // record, so sending the identical body again no longer matches and gets 409.
        String update = "{\"id\":\"" + group + "\",\"name\":\"Locked2\",\"version\":0}";
        expect(200, client.send("PUT", "/control-groups/" + group, JSON, update));
        assertTrue(expect(409, client.send("PUT", "/control-groups/" + group, JSON, update)).contains("changed by someone else"));

        // Assets follow the same rule, checked with the same two PUTs.
        String asset = create(client, "/assets", "{\"name\":\"LockedAsset\"}");
        String assetUpdate = "{\"id\":\"" + asset + "\",\"name\":\"LockedAsset2\",\"version\":0}";
        expect(200, client.send("PUT", "/assets/" + asset, JSON, assetUpdate));
        assertTrue(expect(409, client.send("PUT", "/assets/" + asset, JSON, assetUpdate)).contains("changed by someone else"));
    }

    @Test
    void formulaTest() throws Exception {
        Program.Client client = login();
        // Creating a tenant answers with the id of its collection, and formulas are then tested
        // against that collection.
        String collection = field(expect(201, client.send("POST", "/tenants", JSON, "{\"name\":\"Formulas\"}")), "collectionId");
        // The formula is the last query parameter, so options such as type or precision are
        // appended after it with &.
        String test = "/collections/" + collection + "/test-formula?formula=";

        // checked by the web application
        assertTrue(expect(409, client.get("/collections/" + collection + "/test-formula")).contains("A formula is required."));
        // A character that is not part of any operator is refused with 409 before any value is
        // computed.
        assertTrue(expect(409, client.get(test + encode("1 # 2"))).contains("is not valid"));
        // assertTimeoutPreemptively runs the request on another thread and fails the test if the
        // refusal of 1.2.3 takes longer than 30 seconds.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> expect(409, client.get(test + "1.2.3"))).contains("is not valid"));
        // A braced id that matches no point of the collection is reported as not found.
        assertTrue(expect(409, client.get(test + encode("{7f1c2a3e-5b6d-4c8e-9f01-23456789abcd}"))).contains("which was not found"));
        // The & is left unencoded so precision=-1 arrives as its own parameter, and a negative
        // precision is refused.
        assertTrue(expect(409, client.get(test + "1&precision=-1")).contains("Precision -1 is not valid"));
        // evaluated by the station
        assertTrue(expect(409, client.get(test + encode("1 +"))).contains("is not valid"));
        // A braced name that is not a point of the collection.
        assertTrue(expect(409, client.get(test + encode("{No such point}"))).contains("which was not found"));
        // previousValue is refused with a cannot-be-tested message instead of being evaluated.
        assertTrue(expect(409, client.get(test + encode("previousValue(1)"))).contains("cannot be tested"));
        // The result -1.50 shows that ^ binds tighter than the unary minus and that two decimals
        // are kept: -(2^2) + 10/4 = -4 + 2.5 = -1.5.
        assertTrue(expect(200, client.get(test + encode("-2 ^ 2 + 10 / 4"))).contains("\"value\":\"-1.50\""));
        // With type=BOOLEAN, (1 & false) is false, ! makes it true, and true | false stays true.
        assertTrue(expect(200, client.get(test + encode("!(1 & false) | false") + "&type=BOOLEAN")).contains("\"value\":\"true\""));
        // Single and double quotes both delimit strings, and concat joins 'k' and "W" into kW when
        // type=STRING.
        assertTrue(expect(200, client.get(test + encode("concat('k', \"W\")") + "&type=STRING")).contains("\"value\":\"kW\""));
    }

    /**
     * URLEncoder writes spaces as + and a literal + as %2B, so replacing only + turns the spaces
     * into %20 and keeps them apart from plus signs; for example, "1 +" becomes 1%20%2B.
     */
    private static String encode(String formula) {
        return URLEncoder.encode(formula, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
