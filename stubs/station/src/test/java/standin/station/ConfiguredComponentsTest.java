package standin.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.environet.bacnet.BEnvironetBacnetMultiPoll;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.data.NiagaraPointDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.snmp.agent.BEnvironetSnmpAgent;
import com.fendenex.environet.util.EnvironetUtils;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.bacnet.util.PollList;
import javax.baja.control.BNumericPoint;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The station module's own components as the station's settings (station.properties) configure
 * them and its start sets them going: the SNMP alarm recipient, a point read through the
 * Niagara network with the range-holding proxy extension and the BACnet multi-poll of a
 * network port.
 */
class ConfiguredComponentsTest {

    @TempDir
    static Path home;

    static StationStandIn station;
    static Snmp trapTarget;
    static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        trapTarget = new Snmp(transport);
        trapTarget.addCommandResponder(event -> traps.add(event.getPDU()));
        trapTarget.listen();

        System.setProperty("niagara.home", home.toString());
        System.setProperty("environet.locale.dir", Path.of("../../004_evo/src/main/locale").toAbsolutePath().toString());
        Properties settings = new Properties();
        try (InputStream in = StationStandIn.class.getResourceAsStream("/station.properties")) {
            settings.load(in);
        }
        settings.setProperty("port", "0");
        settings.setProperty("snmpRecipient.trapTarget", "127.0.0.1:" + transport.getListenAddress().getPort());
        settings.setProperty("niagaraPoint.InletCopy", "/Drivers/Components/Sensor/points/Inlet,10,50,1500");
        station = new StationStandIn(settings);
        station.start();
    }

    @AfterAll
    static void stop() throws Exception {
        station.stop();
        trapTarget.close();
    }

    @Test
    void anAlarmIsSentToTheTrapTargetAndAddedToTheAgentsTable() throws Exception {
        BAlarmRecord record = new BAlarmRecord();
        record.setAlarmData(BFacets.make("msgText", "Door open"));
        ((BAlarmService) Sys.getService(BAlarmService.TYPE)).routeAlarm(record);

        PDU trap = traps.poll(10, TimeUnit.SECONDS);
        assertNotNull(trap, "no trap");
        assertEquals(new OID("1.3.6.1.4.1.99999.1.3.1"), trap.getVariable(new OID("1.3.6.1.6.3.1.1.4.1.0")));
        BEnvironetSnmpAgent agent = BEnvironetSnmpAgent.getStationAgents(null).get(0);
        assertEquals(1, agent.getAlarmRowCount());
    }

    @Test
    void aPointReadThroughTheNiagaraNetworkHoldsAnOutOfRangeReadingForItsDelay() throws Exception {
        NiagaraClient niagaraClient = ComponentHandlersTest.clientOf(station);
        NiagaraComponentDto sensor = new NiagaraComponentDto();
        sensor.setId("sensor");
        sensor.setName("Sensor");
        PointDto inlet = new PointDto();
        inlet.setId("inlet");
        inlet.setName("Inlet");
        inlet.setCollectionId("sensor");
        inlet.setType(PointType.NUMERIC);
        inlet.setProxyConfig(new PointDto.ProxyConfig());
        inlet.getProxyConfig().setValueSource(PointValueSource.CONSTANT);
        inlet.getProxyConfig().setDerivedFormula("20");
        sensor.setOutputPoints(List.of(inlet));
        new NiagaraComponentDao(niagaraClient).createComponent(sensor);
        BNumericPoint copy = (BNumericPoint) ((BComponent) EnvironetUtils.getDriversFolder().get("NiagaraNetwork")).get("InletCopy");
        waitFor(() -> copy.getOut().getNumeric() == 20);

        inlet.getProxyConfig().setDerivedFormula("55");
        new NiagaraPointDao(niagaraClient).updatePoint(inlet);
        Thread.sleep(1200);
        assertEquals(20, copy.getOut().getNumeric(), "held back");
        waitFor(() -> copy.getOut().getNumeric() == 55);
    }

    @Test
    void theMultiPollOfTheBacnetPortPollsItsBuckets() throws Exception {
        BComponent port = (BComponent) ((BComponent) EnvironetUtils.getDriversFolder().get("BacnetNetwork")).get("ip");
        PollList pollList = new PollList();
        ((BEnvironetBacnetMultiPoll) port.get("poll")).addPollList(pollList, BPollFrequency.fast);
        waitFor(() -> pollList.getPollTicks().size() >= 3);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
