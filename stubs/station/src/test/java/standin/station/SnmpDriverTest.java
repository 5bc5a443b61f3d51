package standin.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.SnmpDataType;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpCommunicator;
import com.fendenex.environet.snmp.comm.BEnvironetSnmpTransactionMgr;
import com.fendenex.environet.snmp.discover.BEnvironetAutoDiscoveryJob;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpDeviceDiscoveryPreferences;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.util.EnvironetUtils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusString;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.device.DeviceStandIn;
import standin.device.Pdu;
import standin.device.SnmpAgent;

/**
 * The station's SNMP driver with a device the web application's component DAO adds: the
 * device, with the retries, timeout and poll rate of its settings, polls its points from the SNMP
 * agent of a PDU of the device stand-in on loopback, the readings reach the points (scaled, or held
 * back out of their normal range) and the shared maps, and ping, force-poll and device discovery
 * work against that agent.
 */
class SnmpDriverTest {

    static final String TEMPERATURE_OID = SnmpAgent.ENTERPRISE + ".2.2.1.5.1";
    static final String HUMIDITY_OID = SnmpAgent.ENTERPRISE + ".2.2.1.6.1";
    static final String SYS_NAME_OID = "1.3.6.1.2.1.1.5.0";

    @TempDir
    static Path home;

    static StationStandIn station;
    static NiagaraComponentDao components;
    static Pdu pdu;
    static SnmpAgent agent;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        InetAddress address = InetAddress.getByName("127.0.0.2");
        pdu = new Pdu("pdu1", address, DeviceStandIn.defaultSettings());
        try (DatagramSocket free = new DatagramSocket(0, address)) {
            agentPort = free.getLocalPort();
        }
        agent = new SnmpAgent(pdu, agentPort);
        agent.start();

        System.setProperty("niagara.home", home.toString());
        System.setProperty("environet.locale.dir", Path.of("../../004_evo/src/main/locale").toAbsolutePath().toString());
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("basePath", "/environet");
        station = new StationStandIn(settings);
        station.start();
        ConfigurationDto configuration = new ConfigurationDto();
        configuration.setNiagaraServersRetrieve(station.getUrl());
        configuration.setNiagaraServersUpdate(station.getUrl());
        components = new NiagaraComponentDao(new NiagaraClient(new ConfigurationService(null) {
            @Override
            public synchronized ConfigurationDto getConfiguration() {
                return configuration;
            }
        }));
    }

    @AfterAll
    static void stop() throws Exception {
        station.stop();
        agent.stop();
    }

    @Test
    void aDevicePollsItsPointAndAnswersPingForcePollAndDiscovery() throws Exception {
        NiagaraComponentDto device = new NiagaraComponentDto();
        device.setId("snmp-dev");
        device.setName("PDU A");
        device.setEnabled(true);
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setNetworkProtocol(NetworkProtocol.SNMP);
        networkConfig.setIpAddress("127.0.0.2");
        networkConfig.setPort(agentPort);
        networkConfig.setRetryCount(3);
        networkConfig.setResponseTimeout(2500L);
        networkConfig.setPollFrequency(2000L);
        device.setNetworkConfig(networkConfig);
        PointDto temperatureDto = snmpPoint("snmp-temp", PointType.NUMERIC, TEMPERATURE_OID, SnmpDataType.INTEGER_TYPE);
        temperatureDto.getProxyConfig().setValueConversion(ValueConversion.LINEAR);
        temperatureDto.getProxyConfig().setValueScale(0.1);
        PointDto humidityDto = snmpPoint("snmp-humidity", PointType.NUMERIC, HUMIDITY_OID, SnmpDataType.INTEGER_TYPE);
        humidityDto.getSnmpConfig().setNormalRangeMax("10");
        humidityDto.getSnmpConfig().setOutOfNormalLimit("0");
        device.setOutputPoints(List.of(temperatureDto, humidityDto, snmpPoint("snmp-name", PointType.STRING, SYS_NAME_OID, SnmpDataType.STRING_TYPE)));
        components.createComponent(device);
        BEnvironetSnmpDevice snmpDevice = (BEnvironetSnmpDevice) EnvironetUtils.findComponentByUuid("snmp-dev");
        BEnvironetSnmpCommunicator communicator = (BEnvironetSnmpCommunicator) snmpDevice.getCommunicator();
        assertEquals(3, ((BEnvironetSnmpTransactionMgr) communicator.getTransactionManager()).getRetryCount());
        assertEquals(2500, communicator.getReceiver().getResponseTimeout().getMillis());
        assertEquals(2000, ((BRelTime) snmpDevice.getPollScheduler().get(BPollScheduler.normalRate)).getMillis());

        // polled by the device's scheduler: the reading reaches the point and the shared maps
        // (the PDU's temperature in tenths of a degree, around 220, scaled to degrees)
        BNumericPoint temperature = (BNumericPoint) EnvironetUtils.findPointByUuid("snmp-temp");
        BStringPoint name = (BStringPoint) EnvironetUtils.findPointByUuid("snmp-name");
        waitFor(() -> temperature.getOut().getNumeric() > 15 && temperature.getOut().getNumeric() < 30
                && nameOf(name).equals(pdu.text("conf/system/hostname")));
        ((BEnvironetService) Sys.getService(BEnvironetService.TYPE)).update();
        waitFor(() -> Double.parseDouble(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, "snmp-temp")) > 15);
        // a humidity above the normal range is held back for good, with no out-of-normal limit
        BNumericPoint humidity = (BNumericPoint) EnvironetUtils.findPointByUuid("snmp-humidity");
        waitFor(() -> ((BEnvironetSnmpProxyExt) humidity.getProxyExt()).getOutOfValidRangeValue() > 10);
        assertEquals(0, humidity.getOut().getNumeric());
        assertNotNull(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_STATUS, "snmp-temp"));
        assertTrue(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, "snmp-dev") instanceof Date);

        // polling off, so no poll sent to the wrong port below fails late and closes the device's
        // shared SNMP session under the second ping
        snmpDevice.getPollScheduler().doDisable();

        // a ping the agent does not answer marks the device down, one it answers up again
        ((BEnvironetSnmpDeviceId) snmpDevice.getDeviceId()).setPort(agentPort + 1);
        components.pingNetworkedComponent("snmp-dev");
        assertTrue(snmpDevice.getHealth().getDown());
        ((BEnvironetSnmpDeviceId) snmpDevice.getDeviceId()).setPort(agentPort);
        components.pingNetworkedComponent("snmp-dev");
        assertFalse(snmpDevice.getHealth().getDown());

        // a force-poll reads the new value at once, with polling off
        pdu.set("conf/system/hostname", "pdu-renamed");
        components.forcePollNetworkedComponent("snmp-dev");
        waitFor(() -> nameOf(name).equals("pdu-renamed"));

        // discovery finds the agent among the loopback addresses it pings
        BEnvironetSnmpNetwork network = (BEnvironetSnmpNetwork) EnvironetUtils.getDriversFolder().get("EnvironetSnmpNetwork");
        BEnvironetSnmpDeviceDiscoveryPreferences preferences = new BEnvironetSnmpDeviceDiscoveryPreferences();
        preferences.setFirstAddress("127.0.0.1");
        preferences.setLastAddress("127.0.0.3");
        preferences.getDiscoveryParameters().setPort(agentPort);
        BOrd job = network.doSubmitDiscoveryJob(preferences);
        BEnvironetAutoDiscoveryJob discovery = (BEnvironetAutoDiscoveryJob) job.resolve().get();
        waitFor(() -> !discovery.isActive());
        BEnvironetSnmpDeviceId found = discovery.getChildren(BEnvironetSnmpDeviceId.class)[0];
        assertEquals(1, discovery.getDiscoveredCount());
        assertEquals("pdu-renamed", found.getSysName());
        assertEquals("127.0.0.2", found.getIpAddress());
    }

    private static PointDto snmpPoint(String id, PointType type, String oid, SnmpDataType dataType) {
        PointDto pointDto = new PointDto();
        pointDto.setId(id);
        pointDto.setName(id);
        pointDto.setCollectionId("snmp-dev");
        pointDto.setType(type);
        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(PointValueSource.SNMP);
        pointDto.setProxyConfig(proxyConfig);
        SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
        snmpConfig.setOid(oid);
        snmpConfig.setDataType(dataType);
        pointDto.setSnmpConfig(snmpConfig);
        return pointDto;
    }

    private static String nameOf(BStringPoint point) {
        return ((BStatusString) point.get(BStringPoint.out)).getValue();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
