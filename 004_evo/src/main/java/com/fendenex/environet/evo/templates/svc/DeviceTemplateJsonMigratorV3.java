/*
 * Rewrites older device template JSON into a newer layout, editing the tree in place and returning
 * it. In networkConfig it defaults the protocol to SNMP and drops the flat SNMP connection fields
 * and v3 credentials. It gathers the remaining SNMP options under snmpConfig and replaces the trap
 * alarm class with the fixed id "defaultAlarmClass". Each point under collection.outputPoints, and
 * each named point inside the entries of circuits, gets the same rewrite. Conversion settings move
 * within proxyConfig, SNMP limits, OID and data type move to snmpConfig, and alarm classes are
 * reset to the default id.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.springframework.stereotype.Service;

@Service
public class DeviceTemplateJsonMigratorV3 extends DeviceTemplateJsonMigrator {

    @Override
    public JsonNode migrateJson(JsonNode deviceNode) {
        // Only a networkConfig that is a JSON object is migrated; a missing one or one of another
        // type is skipped.
        JsonNode networkConfigNode = findPath("networkConfig", deviceNode);
        if (has(networkConfigNode) && networkConfigNode instanceof ObjectNode) {

            // The default is written before the check at the end, so a template without a protocol
            // counts as SNMP and keeps its snmpConfig.
            if (!has(findPath("networkProtocol", networkConfigNode))) {
                ((ObjectNode) networkConfigNode).put("networkProtocol", "SNMP");
            }

            // These fields are deleted and not carried over, so their values are absent from the
            // migrated template.
            removeNodeAtPath("snmpPort", networkConfigNode);
            removeNodeAtPath("snmpVersion", networkConfigNode);
            removeNodeAtPath("snmpTransport", networkConfigNode);
            removeNodeAtPath("communityString", networkConfigNode);
            removeNodeAtPath("mibFile", networkConfigNode);
            // The value is kept; the old flat field is gone afterwards, and nothing is written
            // under snmpConfig unless the source field existed.
            moveNode("pingOids", "snmpConfig.pingOids", networkConfigNode);
            removeNodeAtPath("v3UserName", networkConfigNode);
            removeNodeAtPath("v3AuthProtocol", networkConfigNode);
            removeNodeAtPath("v3AuthPassword", networkConfigNode);
            removeNodeAtPath("v3PrivacyProtocol", networkConfigNode);
            removeNodeAtPath("v3PrivacyPassword", networkConfigNode);
            moveNode("trapsEnabled", "snmpConfig.trapsEnabled", networkConfigNode);
            moveNode("forcePollOnTrap", "snmpConfig.forcePollOnTrap", networkConfigNode);
            // The old class is discarded and a reference with id "defaultAlarmClass" is written,
            // so from here on snmpConfig exists even if nothing was moved into it.
            removeNodeAtPath("trapAlarmClass", networkConfigNode);
            TextNode trapAlarmClass = JsonNodeFactory.instance.textNode("defaultAlarmClass");
            setNodeAtPath("snmpConfig.trapAlarmClass.id", trapAlarmClass, networkConfigNode);

            // For any protocol other than SNMP, compared ignoring case, the whole snmpConfig built
            // above is removed, including the moved options and the alarm class reference.
            if (!networkConfigNode.get("networkProtocol").asText().equalsIgnoreCase("SNMP")) {
                removeNodeAtPath("snmpConfig", networkConfigNode);
            }
        }

        JsonNode outputPointsNode = findPath("collection.outputPoints", deviceNode);
        // Array elements are edited in place within the shared tree, so the returned deviceNode
        // already holds the changes.
        if (isArray(outputPointsNode)) {
            outputPointsNode.elements().forEachRemaining(this::migratePointNode);
        }

        JsonNode circuitsNode = findPath("circuits", deviceNode);
        // Each circuit holds point objects under fixed field names, which migrateCircuitNode
        // visits.
        if (isArray(circuitsNode)) {
            circuitsNode.elements().forEachRemaining(this::migrateCircuitNode);
        }

        return deviceNode;
    }

    /**
     * Each point must be a JSON object, or moveNode throws. Example:
     * {proxyConfig:{snmpConversionConfig:{snmpScale:10}}} becomes {proxyConfig:{valueScale:10}}.
     * Removing snmpScale empties and prunes snmpConversionConfig and proxyConfig, then
     * setNodeAtPath recreates proxyConfig to hold valueScale.
     */
    private void migratePointNode(JsonNode pointNode) {
        moveNode("proxyConfig.snmpConversionConfig.snmpConversion", "proxyConfig.valueConversion", pointNode);
        moveNode("proxyConfig.snmpConversionConfig.snmpOffset", "proxyConfig.valueOffset", pointNode);
        moveNode("proxyConfig.snmpConversionConfig.snmpScale", "proxyConfig.valueScale", pointNode);
        // Limits, OID and data type leave proxyConfig for the point's snmpConfig; snmpOid is
        // renamed oid and snmpDataType is renamed dataType.
        moveNode("proxyConfig.normalRangeMax", "snmpConfig.normalRangeMax", pointNode);
        moveNode("proxyConfig.normalRangeMin", "snmpConfig.normalRangeMin", pointNode);
        moveNode("proxyConfig.outOfNormalLimit", "snmpConfig.outOfNormalLimit", pointNode);
        moveNode("proxyConfig.snmpOid", "snmpConfig.oid", pointNode);
        moveNode("proxyConfig.snmpDataType", "snmpConfig.dataType", pointNode);

        // When present, alarmConfig must be an object; whatever its alarmClass held is replaced by
        // {id:"defaultAlarmClass"}.
        JsonNode alarmConfigNode = findPath("alarmConfig", pointNode);
        if (has(alarmConfigNode)) {
            removeNodeAtPath("alarmClass", alarmConfigNode);
            TextNode alarmClassId = JsonNodeFactory.instance.textNode("defaultAlarmClass");
            setNodeAtPath("alarmClass.id", alarmClassId, alarmConfigNode);
        }

        // warningConfig gets the same reset as alarmConfig.
        JsonNode warningConfigNode = findPath("warningConfig", pointNode);
        if (has(warningConfigNode)) {
            removeNodeAtPath("alarmClass", warningConfigNode);
            TextNode alarmClassId = JsonNodeFactory.instance.textNode("defaultAlarmClass");
            setNodeAtPath("alarmClass.id", alarmClassId, warningConfigNode);
        }
    }

    /**
     * Paths may be dotted, such as "phaseA.amps"; absent points are skipped, so a circuit need not
     * have every field.
     */
    private void findAndMigratePointNode(String path, JsonNode node) {
        JsonNode nodeAtPath = findPath(path, node);
        if (has(nodeAtPath)) {
            migratePointNode(nodeAtPath);
        }
    }

    private void migrateCircuitNode(JsonNode circuitNode) {
        // Points on the whole circuit come first, then the same kinds of point under phaseA,
        // phaseB and phaseC; each path is passed to migratePointNode once.
        findAndMigratePointNode("amps", circuitNode);
        findAndMigratePointNode("ampsN", circuitNode);
        findAndMigratePointNode("ampsEarth", circuitNode);
        findAndMigratePointNode("ampsDemand", circuitNode);
        findAndMigratePointNode("ampsDemandMax", circuitNode);
        findAndMigratePointNode("ampsMax", circuitNode);
        findAndMigratePointNode("ampsAvg", circuitNode);
        findAndMigratePointNode("ampsUnbalance", circuitNode);
        findAndMigratePointNode("breakerSize", circuitNode);
        findAndMigratePointNode("loadPercent", circuitNode);
        findAndMigratePointNode("voltsLn", circuitNode);
        findAndMigratePointNode("voltsLl", circuitNode);
        findAndMigratePointNode("voltsLnAvg", circuitNode);
        findAndMigratePointNode("voltsLlAvg", circuitNode);
        findAndMigratePointNode("voltsUnbalance", circuitNode);
        findAndMigratePointNode("pf", circuitNode);
        findAndMigratePointNode("phaseAngle", circuitNode);
        findAndMigratePointNode("kw", circuitNode);
        findAndMigratePointNode("kwDemand", circuitNode);
        findAndMigratePointNode("kwDemandMax", circuitNode);
        findAndMigratePointNode("kwMax", circuitNode);
        findAndMigratePointNode("kwh", circuitNode);
        findAndMigratePointNode("kva", circuitNode);
        findAndMigratePointNode("kvar", circuitNode);
        findAndMigratePointNode("frequency", circuitNode);

        findAndMigratePointNode("phaseA.amps", circuitNode);
        findAndMigratePointNode("phaseA.loadPercent", circuitNode);
        findAndMigratePointNode("phaseA.voltsLn", circuitNode);
        findAndMigratePointNode("phaseA.voltsLl", circuitNode);
        findAndMigratePointNode("phaseA.pf", circuitNode);
        findAndMigratePointNode("phaseA.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseA.kw", circuitNode);
        findAndMigratePointNode("phaseA.kwh", circuitNode);
        findAndMigratePointNode("phaseA.kva", circuitNode);
        findAndMigratePointNode("phaseA.kvar", circuitNode);
        findAndMigratePointNode("phaseA.frequency", circuitNode);

        findAndMigratePointNode("phaseB.amps", circuitNode);
        findAndMigratePointNode("phaseB.loadPercent", circuitNode);
        findAndMigratePointNode("phaseB.voltsLn", circuitNode);
        findAndMigratePointNode("phaseB.voltsLl", circuitNode);
        findAndMigratePointNode("phaseB.pf", circuitNode);
        findAndMigratePointNode("phaseB.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseB.kw", circuitNode);
        findAndMigratePointNode("phaseB.kwh", circuitNode);
        findAndMigratePointNode("phaseB.kva", circuitNode);
        findAndMigratePointNode("phaseB.kvar", circuitNode);
        findAndMigratePointNode("phaseB.frequency", circuitNode);

        findAndMigratePointNode("phaseC.amps", circuitNode);
        findAndMigratePointNode("phaseC.loadPercent", circuitNode);
        findAndMigratePointNode("phaseC.voltsLn", circuitNode);
        findAndMigratePointNode("phaseC.voltsLl", circuitNode);
        findAndMigratePointNode("phaseC.pf", circuitNode);
        findAndMigratePointNode("phaseC.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseC.kw", circuitNode);
        findAndMigratePointNode("phaseC.kwh", circuitNode);
        findAndMigratePointNode("phaseC.kva", circuitNode);
        findAndMigratePointNode("phaseC.kvar", circuitNode);
        findAndMigratePointNode("phaseC.frequency", circuitNode);
    }
}
