/*
 * Checks DeviceTemplateJsonMigratorV3 on device templates written as JSON trees. SNMP fields kept
 * flat in networkConfig and in each point's proxyConfig must move into snmpConfig objects, and
 * alarm class references must be reset. A template using another protocol must lose its SNMP
 * fields without gaining an snmpConfig.
 */
package com.fendenex.environet.evo.templates.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * Templates written before version 3: their SNMP settings and point sources move to where
 * the current device description keeps them.
 */
class DeviceTemplateJsonMigratorV3Test {

    private final ObjectMapper mapper = new ObjectMapper();

    private JsonNode migrate(String json) throws Exception {
        // Single quotes become double quotes so the JSON can be written without escapes, so no
        // test value may contain an apostrophe.
        return new DeviceTemplateJsonMigratorV3().migrateJson(mapper.readTree(json.replace('\'', '"')));
    }

    @Test
    void snmpSettingsAndPointSourcesMove() throws Exception {
        JsonNode device = migrate("{'networkConfig':{'snmpPort':161,'communityString':'x','pingOids':'1.3.6.1.2.1.1.5.0',"
                + "'trapsEnabled':true,'trapAlarmClass':{'id':'old'}},"
                + "'collection':{'outputPoints':[{'name':'Temp','proxyConfig':{'snmpOid':'1.3.6.1.4.1.9.1.0','snmpDataType':'GAUGE',"
                + "'snmpConversionConfig':{'snmpScale':0.1}},'alarmConfig':{'alarmClass':{'id':'old','name':'Old'}}}]},"
                + "'circuits':[{'phaseB':{'amps':{'proxyConfig':{'snmpOid':'1.3.6.1.4.1.9.2.0'}}}}]}");

        JsonNode networkConfig = device.get("networkConfig");
        // The input has no networkProtocol, and "SNMP" is what fills it in.
        assertEquals("SNMP", networkConfig.get("networkProtocol").asText(), "no protocol means SNMP");
        assertFalse(networkConfig.has("snmpPort") || networkConfig.has("communityString"));
        JsonNode snmpConfig = networkConfig.get("snmpConfig");
        assertEquals("1.3.6.1.2.1.1.5.0", snmpConfig.get("pingOids").asText());
        assertTrue(snmpConfig.get("trapsEnabled").asBoolean());
        // The old class id "old" is replaced with "defaultAlarmClass", both for traps here and for
        // the point's alarm below.
        assertEquals("defaultAlarmClass", snmpConfig.at("/trapAlarmClass/id").asText());

        JsonNode point = device.at("/collection/outputPoints/0");
        assertEquals("1.3.6.1.4.1.9.1.0", point.at("/snmpConfig/oid").asText());
        assertEquals("GAUGE", point.at("/snmpConfig/dataType").asText());
        // snmpOid and snmpDataType move into a new snmpConfig as oid and dataType, while the scale
        // stays in proxyConfig as valueScale and snmpConversionConfig is dropped.
        assertEquals(0.1, point.at("/proxyConfig/valueScale").asDouble());
        assertFalse(point.get("proxyConfig").has("snmpOid") || point.get("proxyConfig").has("snmpConversionConfig"));
        assertEquals("defaultAlarmClass", point.at("/alarmConfig/alarmClass/id").asText());
        // Only the id is kept in the alarm class; its name is removed.
        assertFalse(point.at("/alarmConfig/alarmClass").has("name"));
        // The point under circuits, phaseB and amps is migrated too, so point sources outside
        // collection.outputPoints are found as well.
        assertEquals("1.3.6.1.4.1.9.2.0", device.at("/circuits/0/phaseB/amps/snmpConfig/oid").asText());
    }

    @Test
    void otherProtocolsKeepNoSnmpSettings() throws Exception {
        // The protocol keeps its value, and pingOids and trapsEnabled are dropped rather than
        // moved.
        JsonNode device = migrate("{'networkConfig':{'networkProtocol':'modbus','pingOids':'1.3','trapsEnabled':true}}");
        assertEquals("modbus", device.at("/networkConfig/networkProtocol").asText());
        assertFalse(device.get("networkConfig").has("snmpConfig"));
        assertFalse(device.get("networkConfig").has("pingOids"));
    }
}
