package standin.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.data.NiagaraPointDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.baja.control.BBooleanPoint;
import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station's components and points as the web application's component and point DAOs make,
 * change and remove them, derived points worked out from their inputs, and the
 * polling of a Modbus device optimized.
 */
class ComponentHandlersTest {

    @TempDir
    static Path home;

    static StationStandIn station;
    static NiagaraComponentDao components;
    static NiagaraPointDao points;

    @BeforeAll
    static void startStation() throws Exception {
        System.setProperty("niagara.home", home.toString());
        System.setProperty("environet.locale.dir", Path.of("../../004_evo/src/main/locale").toAbsolutePath().toString());
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("basePath", "/environet");
        station = new StationStandIn(settings);
        station.start();
        NiagaraClient niagaraClient = clientOf(station);
        components = new NiagaraComponentDao(niagaraClient);
        points = new NiagaraPointDao(niagaraClient);
    }

    /**
     * The web application's client of the station, with the station's URL in its settings.
     */
    static NiagaraClient clientOf(StationStandIn station) {
        ConfigurationDto configuration = new ConfigurationDto();
        configuration.setNiagaraServersRetrieve(station.getUrl());
        configuration.setNiagaraServersUpdate(station.getUrl());
        return new NiagaraClient(new ConfigurationService(null) {
            @Override
            public synchronized ConfigurationDto getConfiguration() {
                return configuration;
            }
        });
    }

    @AfterAll
    static void stopStation() {
        station.stop();
    }

    @Test
    void componentsFollowTheirDescriptionAndChangeKind() {
        NiagaraComponentDto device = component("dev-1", "PDU 1");
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setNetworkProtocol(NetworkProtocol.SNMP);
        networkConfig.setIpAddress("127.0.0.9");
        device.setNetworkConfig(networkConfig);
        NiagaraComponentDto circuit = component("cir-1", "Branch 1");
        device.setChildComponents(List.of(circuit));
        device.setOutputPoints(List.of(point("p-1", PointType.NUMERIC, "21.5"), point("p-2", PointType.STRING, "'on'")));
        components.createComponent(device);

        BComponent snmpDevice = EnvironetUtils.findComponentByUuid("dev-1");
        assertEquals("127.0.0.9", ((BEnvironetSnmpDeviceId) ((BEnvironetSnmpDevice) snmpDevice).getDeviceId()).getIpAddress());
        assertSame(snmpDevice, EnvironetUtils.findComponentByUuid("cir-1").getParentComponent());
        assertEquals("21.5", ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, "p-1"));
        assertEquals("on", ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, "p-2"));

        // without its network config the device is a plain component, with its circuit, and only
        // the points now listed, of their new kind
        device.setNetworkConfig(null);
        device.setChildComponents(null);
        device.setEnabled(false);
        device.setOutputPoints(List.of(point("p-2", PointType.BOOLEAN, "true")));
        components.updateComponent(device);
        BComponent plain = EnvironetUtils.findComponentByUuid("dev-1");
        assertTrue(!(plain instanceof BDevice) && !DeviceDataUtils.getDeviceData(plain).getEnabled());
        assertSame(plain, EnvironetUtils.findComponentByUuid("cir-1").getParentComponent());
        assertNull(EnvironetUtils.findPointByUuid("p-1"));
        assertTrue(EnvironetUtils.findPointByUuid("p-2") instanceof BBooleanPoint);
        assertEquals(1, EnvironetUtils.findComponents(EnvironetUtils.getDriversFolder(), BBooleanPoint.class).size());

        assertThrows(InvalidParameterException.class, () -> components.pingNetworkedComponent("dev-1"));
        assertThrows(EntityNotFoundException.class, () -> components.forcePollNetworkedComponent("nobody"));
        PointDto orphan = point("p-3", PointType.NUMERIC, "1");
        orphan.setCollectionId("nobody");
        assertThrows(EntityNotFoundException.class, () -> points.createPoint(orphan));

        // removing what the station does not have is no error
        points.deletePoint("nobody");
        components.deleteComponent("nobody");
        components.deleteComponent("dev-1");
        assertNull(EnvironetUtils.findComponentByUuid("cir-1"));
    }

    @Test
    void derivedPointsFollowTheirInputs() {
        NiagaraComponentDto tenant = component("ten-1", "Tenant");
        String amps = UUID.randomUUID().toString();
        String sum = UUID.randomUUID().toString();
        String usage = UUID.randomUUID().toString();
        PointDto ampsDto = point(amps, PointType.NUMERIC, "12.5");
        // given before their inputs: a usage of the sum and of an allocation found by its name
        tenant.setOutputPoints(List.of(derived(usage, "({" + sum + "} / {Allocated}) * 100"), derived(sum, "sum({" + amps + "})"),
                derived("Allocated", "30"), ampsDto));
        tenant.getOutputPoints().forEach(pointDto -> pointDto.setCollectionId("ten-1"));
        components.createComponent(tenant);
        assertEquals("12.5", value(sum));
        assertEquals("41.7", value(usage));

        ampsDto.setProxyConfig(null);
        ampsDto.setLiveValue("15");
        ampsDto.setSetLiveValue(true);
        points.updatePoint(ampsDto);
        assertEquals("15.0", value(sum));
        assertEquals("50.0", value(usage));
        components.deleteComponent("ten-1");
    }

    @Test
    void theModbusDriverOptimizesThePollingOfAModbusDevice() {
        NiagaraComponentDto meter = component("mod-1", "Meter");
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setNetworkProtocol(NetworkProtocol.MODBUS);
        meter.setNetworkConfig(networkConfig);
        // a float takes two registers, so 40001 to 40004 is one run
        meter.setOutputPoints(List.of(modbus("m-1", "40004", null), modbus("m-2", "40001", ModbusDataType.INTEGER_TYPE),
                modbus("m-3", "40002", ModbusDataType.FLOAT_TYPE), modbus("m-4", "40006", null), modbus("m-5", "30001", null)));
        components.createComponent(meter);

        List<ModbusDevicePollConfigDto> pollConfigs = components.optimizePolling("mod-1", meter).getNetworkConfig().getModbusDevicePollConfigs();
        assertEquals(List.of("INPUT_REGISTER 30001 1", "HOLDING_REGISTER 40001 4", "HOLDING_REGISTER 40006 1"), pollConfigs.stream()
                .map(c -> c.getPollConfigDataType() + " " + c.getStartAddressValue() + " " + c.getConsecutivePointsToPoll()).collect(Collectors.toList()));
        // any other device is refused by the station module
        networkConfig.setNetworkProtocol(NetworkProtocol.SNMP);
        assertThrows(InvalidParameterException.class, () -> components.optimizePolling("mod-1", meter));
        components.deleteComponent("mod-1");
    }

    private static String value(String pointId) {
        return ImdgService.getInstance().getMapValue(ImdgService.DistributedMapName.POINT_VALUE, pointId);
    }

    private static PointDto derived(String id, String formula) {
        PointDto pointDto = point(id, PointType.NUMERIC, formula);
        pointDto.setName(id);
        pointDto.setPrecision(1);
        pointDto.getProxyConfig().setValueSource(PointValueSource.DERIVED);
        return pointDto;
    }

    private static PointDto modbus(String id, String address, ModbusDataType dataType) {
        PointDto pointDto = point(id, PointType.NUMERIC, null);
        pointDto.setCollectionId("mod-1");
        pointDto.getProxyConfig().setValueSource(PointValueSource.MODBUS);
        ModbusPointConfigDto modbusConfig = new ModbusPointConfigDto();
        modbusConfig.setDataAddressValue(address);
        modbusConfig.setDataType(dataType);
        pointDto.setModbusConfig(modbusConfig);
        return pointDto;
    }

    private static NiagaraComponentDto component(String id, String name) {
        NiagaraComponentDto componentDto = new NiagaraComponentDto();
        componentDto.setId(id);
        componentDto.setName(name);
        componentDto.setEnabled(true);
        return componentDto;
    }

    private static PointDto point(String id, PointType type, String constant) {
        PointDto pointDto = new PointDto();
        pointDto.setId(id);
        pointDto.setName("Point " + id);
        pointDto.setCollectionId("dev-1");
        pointDto.setType(type);
        PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
        proxyConfig.setValueSource(PointValueSource.CONSTANT);
        proxyConfig.setDerivedFormula(constant);
        pointDto.setProxyConfig(proxyConfig);
        return pointDto;
    }
}
