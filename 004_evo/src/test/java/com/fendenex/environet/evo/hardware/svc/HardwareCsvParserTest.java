/*
 * Checks HardwareCsvParser, which turns a hardware CSV into one import row per data row. Each row
 * holds the unit's network, SNMP, HTTP user and system settings. Unlike the device import, a wrong
 * value stops the whole import with an InvalidParameterException that names the column and row. A
 * malformed header raises CsvParseException instead.
 */
package com.fendenex.environet.evo.hardware.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.hardware.jaxrs.entity.Hardware;
import com.fendenex.environet.evo.hardware.jaxrs.entity.HardwareCsvImport;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hardware CSV that a hardware update (D8) takes: each row becomes a unit's settings, a masked
 * password is left unset, and a wrong value stops the import naming its column and row.
 */
class HardwareCsvParserTest {

    private final HardwareCsvParser parser = new HardwareCsvParser();

    @BeforeAll
    static void locale() {
        System.setProperty("environet.locale.dir", "src/main/locale");
    }

    /**
     * Six columns. A User Accounts cell holds one account's fields separated by semicolons.
     */
    private static final String HEADER = "MAC Address,IPv4 Address,SNMP Version,SNMP Port,User Accounts,Temp Units\n";

    @Test
    void rowsBecomeUnitSettings() throws Exception {
        // The first row has a full account with its flags. The second row's account has only a
        // name and the password mask.
        List<HardwareCsvImport> rows = parser.convertFromCsv(HEADER
                + "00:19:85:00:00:02,127.0.0.2,V2C,161,admin;secret;true;true;true,Celsius\n"
                + "00:19:85:00:00:03,127.0.0.3,V3,1161,admin;********,Fahrenheit\n");
        assertEquals(2, rows.size());
        Hardware first = rows.get(0).getHardware();
        assertEquals("00:19:85:00:00:02", first.getNetworkConfig().getMacAddress());
        assertEquals("V2C", first.getSnmpConfig().getSnmpVersion());
        // The port cell is parsed to an int.
        assertEquals(161, first.getSnmpConfig().getPort());
        assertEquals("secret", first.getHttpConfig().getHttpUsers().get(0).getPassword());
        assertTrue(first.getHttpConfig().getHttpUsers().get(0).getIsAdmin());
        assertEquals("Celsius", first.getSystemConfig().getTempUnits());
        // Row numbers count data rows only, starting at 1, so the second row is 2.
        assertEquals(2, rows.get(1).getRowNumber());
        // A masked password is left null, so the unit's stored password is not overwritten with
        // the mask.
        assertNull(rows.get(1).getHardware().getHttpConfig().getHttpUsers().get(0).getPassword());
    }

    @Test
    void aWrongValueNamesItsColumnAndRow() {
        // The first row is valid. The bad port in the second row stops the import, which returns
        // no rows at all.
        InvalidParameterException port = assertThrows(InvalidParameterException.class, () -> parser.convertFromCsv(HEADER
                + "00:19:85:00:00:02,127.0.0.2,V2C,161,,\n"
                + "00:19:85:00:00:03,127.0.0.3,V2C,port,,\n"));
        assertEquals("Invalid number for 'SNMP Port' in row 2", port.getMessage());
        InvalidParameterException version = assertThrows(InvalidParameterException.class,
                () -> parser.convertFromCsv(HEADER + "00:19:85:00:00:02,127.0.0.2,V4,161,,\n"));
        // V4 is no known SNMP version, and the message ends with the column and row.
        assertTrue(version.getMessage().endsWith("for 'SNMP Version' in row 1"), version.getMessage());
        InvalidParameterException flag = assertThrows(InvalidParameterException.class,
                () -> parser.convertFromCsv(HEADER + "00:19:85:00:00:02,127.0.0.2,V2C,161,admin;pw;true;maybe,\n"));
        // A flag that is neither true nor false is refused, and the message begins with the flag's
        // name.
        assertTrue(flag.getMessage().startsWith("True or false required for IsAdmin"), flag.getMessage());
        InvalidParameterException units = assertThrows(InvalidParameterException.class,
                () -> parser.convertFromCsv(HEADER + "00:19:85:00:00:02,127.0.0.2,V2C,161,,Kelvin\n"));
        // Only the known temperature units are accepted.
        assertTrue(units.getMessage().startsWith("Invalid temp units"), units.getMessage());
        // A header naming the same column twice in a different letter case throws
        // CsvParseException, not InvalidParameterException.
        assertThrows(CsvParseException.class, () -> parser.convertFromCsv("MAC Address,mac address\nx,y\n"));
    }
}
