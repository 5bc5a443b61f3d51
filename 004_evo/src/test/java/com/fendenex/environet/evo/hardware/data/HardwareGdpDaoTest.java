/*
 * Checks HardwareGdpDao's GDP discovery and single-unit info request against two units started by
 * DeviceStandIn on loopback addresses. The units start once before all tests and stop after them,
 * so every test shares them. The loopback property is set before the DAO is used. Discovery asks
 * the broadcast MAC at both addresses, and the test expects one reply per unit.
 */
package com.fendenex.environet.evo.hardware.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.evo.hardware.jaxrs.entity.GdpInfoReply;
import com.fendenex.environet.evo.hardware.svc.GdpHardwareParams;

import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.device.DeviceStandIn;

/**
 * GDP discovery as the hardware list (D3) runs it: the units that answer at the broadcast addresses
 * are found once each, with what they tell of themselves, and one unit is asked again by its MAC.
 * The units are the device stand-in's, on loopback addresses of their own.
 */
class HardwareGdpDaoTest {

    /**
     * Shared by all tests, started in start and stopped in stop.
     */
    private static DeviceStandIn units;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("environet.locale.dir", "src/main/locale");
        // Set before the DAO is created, so that it sends GDP over loopback.
        System.setProperty("environet.gdp.loopback", "true");
        Properties settings = DeviceStandIn.defaultSettings();
        // Each unit gets a loopback address of its own, and SNMP gets a port above 1024, which
        // normally needs no special rights.
        settings.setProperty("pdu1.address", "127.0.0.12");
        settings.setProperty("pdu2.address", "127.0.0.13");
        settings.setProperty("snmp.port", "16161");
        units = new DeviceStandIn(settings);
        units.start();
    }

    @AfterAll
    static void stop() {
        units.stop();
    }

    @Test
    void discoveryFindsEachUnitOnce() throws Exception {
        GdpHardwareParams params = new GdpHardwareParams();
        params.setIpAddresses(List.of("127.0.0.12", "127.0.0.13"));
        // The broadcast MAC asks every unit at the given addresses to answer.
        params.setMacAddresses(List.of(Gdp.GDP_BROADCAST_ADDRESS));
        params.setSeqIdentifier(4711);
        params.setDuration(1500);
        HardwareGdpDao dao = new HardwareGdpDao();
        List<GdpInfoReply> replies = dao.runDiscovery(params);
        // Replies come back in no fixed order, so they are sorted by address. The list returned
        // must be modifiable for this.
        replies.sort(Comparator.comparing(GdpInfoReply::getStaticAddress));
        assertEquals(2, replies.size());
        GdpInfoReply first = replies.get(0);
        // The MAC is reported in lower case.
        assertEquals("00:19:85:00:00:0c", first.getMacAddress());
        assertEquals("127.0.0.12", first.getStaticAddress());
        assertEquals("I-03", first.getModel());
        assertEquals("PDU 1", first.getLabel());
        assertTrue(first.getConfigurable());
        // The second unit already has an administrator, so it is not configurable.
        assertFalse(replies.get(1).getConfigurable()); // pdu2 has its administrator

        // The MAC is given in upper case here and still finds the unit at 127.0.0.13.
        GdpInfoReply again = dao.requestInfo("00:19:85:00:00:0D", List.of("127.0.0.13"));
        assertEquals("127.0.0.13", again.getStaticAddress());
    }
}
