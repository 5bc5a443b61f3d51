/*
 * Checks DeviceCsvParser, which reads a device CSV into one result row per data row. A row holds
 * either a DeviceDto or its own error message, so one bad row does not stop the rest. The header
 * is checked first, and a bad header throws CsvParseException for the whole import. The parser is
 * built with null and given no extra mapping, which is enough for these cases.
 */
package com.fendenex.environet.evo.facilities.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.svc.CommonCsvParser.CsvParseResult.Row;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device CSV import: each row becomes a device or an error of its own, and the header row
 * is checked first.
 */
class DeviceCsvParserTest {

    private final DeviceCsvParser parser = new DeviceCsvParser(null);

    @BeforeAll
    static void locale() {
        System.setProperty("environet.locale.dir", "src/main/locale");
    }

    @Test
    void eachRowIsADeviceOrItsOwnError() throws Exception {
        // Four data rows: one full SNMP v3 device, one with an invalid Enabled value, one with an
        // unknown protocol, and one with only site and name.
        String csv = "Site,Device Name,IPv4 Address,Enabled,Network Protocol,SNMP Version,SNMP v3 User\n"
                + "Hall A,PDU-1,10.0.0.5,true,snmp,V3,ops;SHA1;********;NONE\n"
                + "Hall A,PDU-2,,yes,,,\n"
                + "Hall A,PDU-3,,,TELNET,,\n"
                + "Hall A,PDU-4,,,,,\n";
        // There is one result per data row, in input order.
        List<Row<DeviceDto>> rows = parser.parseCsv(csv, Map.of()).getRows();

        DeviceDto pdu1 = rows.get(0).getDto();
        assertFalse(rows.get(0).failed(), rows.get(0).getMessage());
        assertEquals("Hall A", pdu1.getLocation().getName());
        assertEquals(NetworkProtocol.SNMP, pdu1.getNetworkConfig().getNetworkProtocol());
        assertEquals(SnmpV3Authentication.SHA1, pdu1.getNetworkConfig().getSnmpConfig().getV3AuthProtocol());
        // The exported password mask is read as "no password" rather than stored as one.
        assertNull(pdu1.getNetworkConfig().getSnmpConfig().getV3AuthPassword(), "an exported password mask is no password");

        assertTrue(rows.get(1).failed());
        // Row numbers count the header as row 1, so the second data row is row 3.
        assertEquals(3, rows.get(1).getRowNumber());
        // "yes" is not accepted for Enabled, and the message names the column. The next row's
        // message names the unknown protocol value.
        assertTrue(rows.get(1).getMessage().contains("Enabled"), rows.get(1).getMessage());
        assertTrue(rows.get(2).failed());
        assertTrue(rows.get(2).getMessage().contains("TELNET"), rows.get(2).getMessage());
        assertFalse(rows.get(3).failed());
        // When all network cells are blank, no network config is created at all, rather than an
        // empty one.
        assertNull(rows.get(3).getDto().getNetworkConfig(), "blank network cells make no network config");
    }

    @Test
    void theHeaderRowIsChecked() {
        // Each of these throws: a missing Site column, a column named twice in a different letter
        // case, and a header with no data row.
        assertThrows(CsvParseException.class, () -> parser.parseCsv("Device Name,Enabled\nPDU-1,true\n", Map.of()));
        assertThrows(CsvParseException.class, () -> parser.parseCsv("Site,Device Name,site\nA,PDU-1,B\n", Map.of()));
        assertThrows(CsvParseException.class, () -> parser.parseCsv("Site,Device Name\n", Map.of()));
    }
}
