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
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.discover.BEnvironetAutoDiscoveryJob;
import com.fendenex.environet.snmp.discover.BEnvironetSnmpDeviceDiscoveryPreferences;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.util.EnvironetUtils;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.baja.control.BNumericPoint;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The station's SNMP driver (N1) with a device the web application's component DAO adds: the
 * device polls its point from an SNMP agent on loopback, the reading reaches the point and the
 * shared maps, and ping, force-poll and device discovery work against that agent.
 */
class SnmpDriverTest {

    static final String TEMPERATURE_OID = "1.3.6.1.4.1.99999.2.1.0";

    @TempDir
    static Path home;

    static StationStandIn station;
    static NiagaraComponentDao components;
    /** The agent's values; the agent answers GETs from them and ends up silent when it is closed. */
    static final Map<String, Variable> values = new ConcurrentHashMap<>();
    static Snmp agent;
    static int agentPort;

    @BeforeAll
    static void start() throws Exception {
        values.put("1.3.6.1.2.1.1.1.0", new OctetString("Test PDU"));
        values.put("1.3.6.1.2.1.1.2.0", new OID("1.3.6.1.4.1.99999.1"));
        values.put("1.3.6.1.2.1.1.5.0", new OctetString("pdu-a"));
        values.put(TEMPERATURE_OID, new Integer32(215));
        agent = startAgent();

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
        agent.close();
    }

    @Test
    void aDevicePollsItsPointAndAnswersPingForcePollAndDiscovery() throws Exception {
        NiagaraComponentDto device = new NiagaraComponentDto();
        device.setId("snmp-dev");
        device.setName("PDU A");
        device.setEnabled(true);
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setNetworkProtocol(NetworkProtocol.SNMP);
        networkConfig.setIpAddress("127.0.0.1");
        networkConfig.setPort(agentPort);
        device.setNetworkConfig(networkConfig);
        device.setOutputPoints(List.of(snmpPoint("snmp-temp", TEMPERATURE_OID)));
        components.createComponent(device);

        // polled by the device's scheduler: the reading reaches the point and the shared maps
        BNumericPoint point = (BNumericPoint) EnvironetUtils.findPointByUuid("snmp-temp");
        waitFor(() -> point.getOut().getNumeric() == 215d);
        ((BEnvironetService) Sys.getService(BEnvironetService.TYPE)).update();
        waitFor(() -> "215".equals(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, "snmp-temp")));
        assertNotNull(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_STATUS, "snmp-temp"));
        assertTrue(ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, "snmp-dev") instanceof Date);

        // a ping the agent does not answer marks the device down, one it answers up again
        BEnvironetSnmpDevice snmpDevice = (BEnvironetSnmpDevice) EnvironetUtils.findComponentByUuid("snmp-dev");
        ((BEnvironetSnmpDeviceId) snmpDevice.getDeviceId()).setPort(agentPort + 1);
        components.pingNetworkedComponent("snmp-dev");
        assertTrue(snmpDevice.getHealth().getDown());
        ((BEnvironetSnmpDeviceId) snmpDevice.getDeviceId()).setPort(agentPort);
        components.pingNetworkedComponent("snmp-dev");
        assertFalse(snmpDevice.getHealth().getDown());

        // a force-poll reads the new value at once, with polling off
        snmpDevice.getPollScheduler().doDisable();
        values.put(TEMPERATURE_OID, new Integer32(230));
        components.forcePollNetworkedComponent("snmp-dev");
        waitFor(() -> point.getOut().getNumeric() == 230d);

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
        assertEquals("pdu-a", found.getSysName());
        assertEquals("127.0.0.1", found.getIpAddress());
    }

    private static PointDto snmpPoint(String id, String oid) {
        PointDto pointDto = new PointDto();
        pointDto.setId(id);
        pointDto.setName("Temperature");
        pointDto.setCollectionId("snmp-dev");
        pointDto.setType(PointType.NUMERIC);
        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(PointValueSource.SNMP);
        pointDto.setProxyConfig(proxyConfig);
        SnmpPointConfigDto snmpConfig = new SnmpPointConfigDto();
        snmpConfig.setOid(oid);
        snmpConfig.setDataType(SnmpDataType.INTEGER_TYPE);
        pointDto.setSnmpConfig(snmpConfig);
        return pointDto;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** An SNMP v1/v2c agent on 127.0.0.1 answering GETs from the values map. */
    private static Snmp startAgent() throws Exception {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        Snmp snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public void processPdu(CommandResponderEvent event) {
                PDU request = event.getPDU();
                if (request == null || request.getType() != PDU.GET) {
                    return;
                }
                PDU response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                response.clear();
                response.setRequestID(request.getRequestID());
                for (VariableBinding vb : request.getVariableBindings()) {
                    Variable v = values.get(vb.getOid().toDottedString());
                    response.add(v == null ? new VariableBinding(vb.getOid(), org.snmp4j.smi.Null.noSuchObject) : new VariableBinding(vb.getOid(), v));
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                            event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                            event.getStateReference(), new StatusInformation());
                    event.setProcessed(true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        snmp.listen();
        agentPort = transport.getListenAddress().getPort();
        return snmp;
    }
}
