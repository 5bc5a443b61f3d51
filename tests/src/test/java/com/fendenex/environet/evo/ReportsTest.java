/*
 * Runs the reports API end to end with a client logged in as admin. reports() builds a site with
 * two devices whose constant Temp points hold 21.5 and 23, and describes a report with a table
 * reportlet and a bar chart reportlet over them. It previews that report as PDF and XLS, then
 * creates, downloads, updates and deletes it, including a refused stale update. archivedReports()
 * writes two files into the file store and a matching archived_report row straight into the
 * MariaDB test database. It then lists, downloads, renames and deletes that report through the
 * API, checking that the PDF file goes too. Helpers read JSON by regex and flatten spreadsheet
 * rows to text.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

/**
 * Reports: one with a table and a bar chart over two devices' temperatures the test makes,
 * previewed, kept, fetched as PDF and XLS, changed and deleted; archived reports, of which the
 * program makes none, put in the database and the file store as kept reports are.
 */
class ReportsTest {

    private static final String JSON = "application/json";

    @Test
    void reports() throws Exception {
        Program.Client client = login();
        // makeSite returns the random location name, which the siteName filter and the titles use,
        // so the report sees only this run's two devices.
        String site = makeSite(client, "21.5", "23");
        // One definition serves both reportlets: devices filtered by their site name, with the
        // Temp entry.
        String definition = "{\"category\":\"device\",\"filter\":\"siteName eq '" + site + "'\",\"entries\":\"Temp\"}";
        // Both containers are on page 1 and 400 wide: the table at y 0, 120 high, and the chart at
        // y 130, 250 high. The table's userData gives its summary rows as label,function,entry,
        // joined by ';'.
        String report = "{\"title\":\"Temperatures of " + site + "\",\"groupName\":\"Climate " + site + "\",\"reportletContainers\":["
                + "{\"pageNumber\":1,\"xLocation\":0,\"yLocation\":0,\"width\":400,\"height\":120,\"reportlet\":{\"title\":\"Temperatures\","
                + "\"chartType\":\"TABLE\",\"userData\":\"Average,average,Temp;Highest,max,Temp\",\"dataDefinitions\":[" + definition + "]}},"
                + "{\"pageNumber\":1,\"xLocation\":0,\"yLocation\":130,\"width\":400,\"height\":250,\"reportlet\":{\"title\":\"Chart\","
                + "\"chartType\":\"BAR_CHART\",\"dataDefinitions\":[" + definition + "]}}]}";

        HttpResponse<byte[]> preview = client.postForBytes("/reports/preview/pdf", report);
        assertEquals(200, preview.statusCode());
        try (PDDocument pdf = PDDocument.load(preview.body())) {
            // the table fits its container, so the chart, from the export server, is on its page
            assertEquals(1, pdf.getNumberOfPages());
            // the table's text is drawn as images too; the chart is the one of its container's size
            assertEquals(1, images(pdf.getPage(0)).stream().filter(image -> image.getWidth() == 400 && image.getHeight() == 250).count());
        }
        try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(client.postForBytes("/reports/preview/xls", report).body()))) {
            // the data sets come in no particular order; the summary rows follow them
            List<String> table = rows(xls.getSheet("Temperatures"));
            // Row 0 is the header, an empty cell then Temp. Rows 3 and 4 are the summaries: (21.5
            // + 23) / 2 = 22.25, and the max is 23.
            assertEquals(List.of("|Temp", "Average|22.25", "Highest|23"), List.of(table.get(0), table.get(3), table.get(4)));
            // Rows 1 and 2 hold the device readings and are compared as a set, since their order
            // is not fixed.
            assertEquals(Set.of(site + "-a|21.5", site + "-b|23"), Set.of(table.get(1), table.get(2)));
            List<String> chart = rows(xls.getSheet("Chart"));
            // The Chart sheet's first row names the devices in some order, and its second row must
            // give the values in that same order: 21.5|23 when site-a comes first.
            assertEquals(chart.get(0).startsWith("|" + site + "-a") ? "Temp|21.5|23" : "Temp|23|21.5", chart.get(1), chart.toString());
        }

        HttpResponse<String> created = client.send("POST", "/reports", JSON, report);
        assertEquals(201, created.statusCode(), created.body());
        // field matches quoted values only, and the first "id" in the body is taken as the
        // report's id.
        String id = field(created.body(), "id");
        assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/reports/" + id));
        assertTrue(created.body().contains("/reportlets/"), created.body());
        assertTrue(expect(200, client.get("/meta/reports")).contains("\"Climate " + site + "\""));

        HttpResponse<byte[]> pdf = client.getBytes(URI.create(Program.get().baseUrl + "/reports/" + id + "/pdf"));
        assertEquals(200, pdf.statusCode());
        assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").contains("Temperatures of " + site));
        PDDocument.load(pdf.body()).close();
        assertEquals(200, client.getBytes(URI.create(Program.get().baseUrl + "/reports/" + id + "/xls")).statusCode());

        String stored = expect(200, client.get("/reports/" + id));
        // changed keeps the version read with stored, so after this update bumps the version to 1,
        // sending the same body again is a conflict.
        String changed = stored.replace("Temperatures of", "Weekly temperatures of");
        String updated = expect(200, client.send("PUT", "/reports/" + id, JSON, changed));
        assertTrue(updated.contains("\"title\":\"Weekly temperatures of " + site + "\"") && updated.contains("\"version\":1"), updated);
        // a copy of the report read before the change is refused
        expect(409, client.send("PUT", "/reports/" + id, JSON, changed));

        // DELETE sends no content type and no body.
        expect(204, client.send("DELETE", "/reports/" + id, null, null));
        expect(404, client.get("/reports/" + id));
    }

    @Test
    void archivedReports() throws Exception {
        Program.Client client = login();
        // The file store is two levels above the working directory; archived paths in the table
        // are relative to it.
        Path fileStore = Path.of("../../filestore").toAbsolutePath().normalize();
        String id = UUID.randomUUID().toString();
        byte[] pdf = "%PDF-1.4 kept".getBytes();
        byte[] xls = "kept xls".getBytes();
        Files.createDirectories(fileStore.resolve("archived_reports/12/34"));
        Files.write(fileStore.resolve("archived_reports/12/34/" + id + ".pdf"), pdf);
        Files.write(fileStore.resolve("archived_reports/12/34/" + id + ".xls"), xls);
        // The row goes straight into the test database on local port 3306, with version 0,
        // timestamps 0 and title Weekly, pointing at the two files just written.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/environet_test", "environet", "environet");
             PreparedStatement insert = c.prepareStatement("INSERT INTO archived_report (id, createdDateTime, updatedDateTime,"
                     + " version, title, pdfFilePath, xlsFilePath) VALUES (?, 0, 0, 0, 'Weekly', ?, ?)")) {
            insert.setString(1, id);
            insert.setString(2, "archived_reports/12/34/" + id + ".pdf");
            insert.setString(3, "archived_reports/12/34/" + id + ".xls");
            insert.executeUpdate();
        }

        assertTrue(expect(200, client.get("/archived-reports")).contains("\"id\":\"" + id + "\""));
        assertArrayEquals(pdf, client.getBytes(URI.create(Program.get().baseUrl + "/archived-reports/" + id + "/pdf")).body());
        assertArrayEquals(xls, client.getBytes(URI.create(Program.get().baseUrl + "/archived-reports/" + id + "/xls")).body());
        // The PUT carries version 0, the version the row was inserted with, so the rename is
        // accepted.
        String renamed = expect(200, client.send("PUT", "/archived-reports/" + id, JSON,
                "{\"id\":\"" + id + "\",\"version\":0,\"title\":\"Weekly temperatures\"}"));
        assertTrue(renamed.contains("\"title\":\"Weekly temperatures\""), renamed);
        expect(204, client.send("DELETE", "/archived-reports/" + id, null, null));
        expect(404, client.get("/archived-reports/" + id));
        // Deleting the archived report also removes its PDF from the file store.
        assertFalse(Files.exists(fileStore.resolve("archived_reports/12/34/" + id + ".pdf")));
    }

    /** A new site with a device for each value, named site-a, site-b..., each with a point Temp of that value. */
    private static String makeSite(Program.Client client, String... values) throws Exception {
        // R plus the first 8 characters of a random UUID makes the location name unique for each
        // run.
        String name = "R" + UUID.randomUUID().toString().substring(0, 8);
        // site holds the new location's id, which ties each device to it; the name, not the id, is
        // returned for the siteName filter.
        String site = field(expect(201, client.send("POST", "/locations", JSON, "{\"name\":\"" + name + "\"}")), "id");
        for (int i = 0; i < values.length; i++) {
            // Devices are named name-a, name-b and so on, from 'a' + i, matching the site-a and
            // site-b rows the XLS checks expect.
            String devices = expect(200, client.send("POST", "/devices", JSON, "[{\"name\":\"" + name + "-" + (char) ('a' + i)
                    + "\",\"deviceType\":\"PDU\",\"enabled\":true,\"location\":{\"id\":\"" + site + "\"}}]"));
            // The point takes collectionId from the device's answer; CONSTANT with derivedFormula
            // as the value, and setLiveValue, gives it a reading at once.
            expect(201, client.send("POST", "/points", JSON, "{\"name\":\"Temp\",\"collectionId\":\"" + field(devices, "collectionId")
                    + "\",\"type\":\"NUMERIC\",\"units\":\"CELSIUS\",\"precision\":1,\"proxyConfig\":{\"valueSource\":\"CONSTANT\","
                    + "\"derivedFormula\":\"" + values[i] + "\"},\"liveValue\":\"" + values[i] + "\",\"setLiveValue\":true}"));
        }
        return name;
    }

    private static List<PDImageXObject> images(PDPage page) throws Exception {
        List<PDImageXObject> images = new ArrayList<>();
        // Only image XObjects among the page's own resources are kept; other XObject kinds are
        // skipped.
        for (COSName name : page.getResources().getXObjectNames()) {
            if (page.getResources().getXObject(name) instanceof PDImageXObject) {
                images.add((PDImageXObject) page.getResources().getXObject(name));
            }
        }
        return images;
    }

    /** The sheet's rows, their cells' text joined by '|'. */
    private static List<String> rows(HSSFSheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<String> rows = new ArrayList<>();
        // DataFormatter gives each cell's text as shown, so 23 comes out as "23" and 22.25 as
        // "22.25".
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
            rows.add(String.join("|", cells));
        }
        return rows;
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

    private static String field(String json, String name) {
        // Matches quoted string values only, and takes the first occurrence of the name in the
        // body.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(matcher.find(), name + " in " + json);
        return matcher.group(1);
    }
}
