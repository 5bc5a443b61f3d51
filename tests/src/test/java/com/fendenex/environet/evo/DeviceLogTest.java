/*
 * Writes one device log row straight into the test database through JDBC, then uses the REST
 * resource to find that row by device name and delete it. The key generated by the insert is the
 * id that the listing, the delete and the repeat delete all use. The repeat delete must answer
 * 404.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The device log (D2): an entry a hardware job wrote is listed and can be deleted, once.
 */
class DeviceLogTest {

    @Test
    void anEntryIsListedAndDeleted() throws Exception {
        Program.Client client = BackupRestoreTest.loggedIn();
        String devicesLog = "/../devices/log"; // the older resource's unversioned /rest/devices/log
        long id;
        // the entry as HardwareUpdateJobThread writes it through DeviceLogService
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/environet_test", "environet", "environet");
             PreparedStatement insert = c.prepareStatement("INSERT INTO device_log (deviceName, deviceLocation, deviceMacAddress, level,"
                     + " message, enteredBy, logType, timestamp) VALUES (?, '', ?, 'INFO', ?, 'admin', 'HARDWARE_UPDATE', ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, "PDU 2");
            insert.setString(2, "00:19:85:00:00:03");
            insert.setString(3, "SNMP read community changed");
            // The timestamp column takes epoch milliseconds.
            insert.setLong(4, System.currentTimeMillis());
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                // Moves onto the single generated key so getLong can read it.
                keys.next();
                id = keys.getLong(1);
            }
        }
        // The filter is URL-encoded so its spaces and quotes survive in the query string.
        String log = client.get(devicesLog + "?$filter=" + java.net.URLEncoder.encode("deviceName eq 'PDU 2'", "UTF-8")).body();
        assertTrue(log.contains("\"message\":\"SNMP read community changed\""), log);
        assertTrue(log.contains("\"id\":" + id), log);

        HttpResponse<String> deleted = client.send("DELETE", devicesLog + "/" + id, null, null);
        assertEquals(204, deleted.statusCode(), deleted.body());
        // The trailing comma keeps an id such as 12 from matching inside 123 in the full,
        // unfiltered listing.
        assertTrue(!client.get(devicesLog).body().contains("\"id\":" + id + ","));
        assertEquals(404, client.send("DELETE", devicesLog + "/" + id, null, null).statusCode());
    }
}
