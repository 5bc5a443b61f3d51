// Stand-in of the station's Modbus driver, written for this project: of the driver's work it does
// only what the station module hands it, optimizing the polling of a Modbus device.
package standin.station;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;
import com.fendenex.environet.evo.jaxrs.JaxbXml;
import com.fendenex.environet.evo.jaxrs.NiagaraResponseBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraResponseDto;
import com.fendenex.environet.niagara.facilities.svc.PointService;
import com.fendenex.environet.util.EnvironetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.xml.bind.JAXBException;

/**
 * Answers {@code POST /components/{id}/optimize-polling} for a component of the station whose
 * network config in the request is Modbus: the component's network config with the device's poll
 * configurations, one per run of consecutive addresses of one table (coils 0xxxx, discrete inputs
 * 1xxxx, input registers 3xxxx, holding registers 4xxxx) among its Modbus points, a long or a
 * float taking two registers. Any other request is not the driver's (null), and the station module
 * answers it.
 */
final class ModbusDriver {

    private static final Pattern OPTIMIZE_POLLING = Pattern.compile("/components/([^/]+)/optimize-polling/*");

    /** The poll config data type of each table, by the first digit of its addresses. */
    private static final Map<Integer, ModbusPollConfigDataType> TABLES = Map.of(0, ModbusPollConfigDataType.DISCRETE_COIL,
            1, ModbusPollConfigDataType.DISCRETE_INPUT, 3, ModbusPollConfigDataType.INPUT_REGISTER,
            4, ModbusPollConfigDataType.HOLDING_REGISTER);

    private ModbusDriver() {
    }

    static NiagaraResponseDto optimizePolling(NiagaraRequestDto request) throws JAXBException {
        Matcher matcher = OPTIMIZE_POLLING.matcher(String.valueOf(request.getPath()));
        if (!"POST".equalsIgnoreCase(request.getHttpMethod()) || !matcher.matches() || request.getPayload() == null) {
            return null;
        }
        NiagaraComponentDto device = JaxbXml.getInstance().unmarshalData(request.getPayload(), NiagaraComponentDto.class);
        BComponent component = EnvironetUtils.findComponentByUuid(matcher.group(1));
        if (component == null || device.getNetworkConfig() == null || device.getNetworkConfig().getNetworkProtocol() != NetworkProtocol.MODBUS) {
            return null;
        }

        // the last address each Modbus point takes, by its first address
        TreeMap<Integer, Integer> addresses = new TreeMap<>();
        for (BControlPoint point : EnvironetUtils.getDevicePoints(component)) {
            if (point.get(PointService.MODBUS_CONFIG_KEY) instanceof BFacets) {
                BFacets modbusConfig = (BFacets) point.get(PointService.MODBUS_CONFIG_KEY);
                int address = Integer.parseInt(modbusConfig.get("address").toString());
                String dataType = modbusConfig.get("dataType").toString();
                boolean twoRegisters = dataType.equals(ModbusDataType.LONG_TYPE.name()) || dataType.equals(ModbusDataType.FLOAT_TYPE.name())
                        || dataType.equals(ModbusDataType.UNSIGNED_LONG.name());
                addresses.merge(address, address + (twoRegisters ? 1 : 0), Math::max);
            }
        }

        List<ModbusDevicePollConfigDto> pollConfigs = new ArrayList<>();
        ModbusDevicePollConfigDto run = null;
        int runStart = 0;
        int runEnd = 0;
        for (Map.Entry<Integer, Integer> address : addresses.entrySet()) {
            ModbusPollConfigDataType table = TABLES.get(address.getKey() / 10000);
            if (table == null) {
                continue;
            }
            if (run == null || table != run.getPollConfigDataType() || address.getKey() > runEnd + 1) {
                run = new ModbusDevicePollConfigDto();
                run.setName(table.tag() + " " + String.format("%05d", address.getKey()));
                run.setEnabled(true);
                run.setStartAddressType(ModbusDataAddressType.MODBUS);
                run.setStartAddressValue(String.format("%05d", address.getKey()));
                run.setPollConfigDataType(table);
                pollConfigs.add(run);
                runStart = address.getKey();
                runEnd = runStart;
            }
            runEnd = Math.max(runEnd, address.getValue());
            run.setConsecutivePointsToPoll(runEnd - runStart + 1);
        }
        device.getNetworkConfig().setModbusDevicePollConfigs(pollConfigs);
        return NiagaraResponseBuilder.status(201).entity(device).build();
    }
}
