/*
 * Maps each circuit-wide electrical property to one of the circuit's output points.
 * getTypePhaseIndependentPoints first indexes the output points by property, then walks the fixed
 * PHASE_INDEPENDENT_PROPERTIES list. Only when a property has no direct point and the circuit has
 * exactly one phase does it ask getSinglePhaseProperty for that phase's variant, found by name.
 * The class keeps no state and cannot be instantiated.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for reading a circuit's points by electrical property.
 */
public class CircuitUtils {

    /**
     * The properties that describe the circuit as a whole, whatever its type and phase: the ones
     * CircuitPointMapper binds to the top-level fields of a CircuitDto.
     */
    private static final List<ElectricalProperty> PHASE_INDEPENDENT_PROPERTIES = Arrays.asList(
            ElectricalProperty.AMPS, ElectricalProperty.AMPS_N, ElectricalProperty.AMPS_EARTH,
            ElectricalProperty.AMPS_DEMAND, ElectricalProperty.AMPS_DEMAND_MAX, ElectricalProperty.AMPS_MAX,
            ElectricalProperty.AMPS_AVG, ElectricalProperty.AMPS_UNBALANCE, ElectricalProperty.BREAKER_SIZE,
            ElectricalProperty.LOAD_PERCENT,
            ElectricalProperty.VOLTS_LN, ElectricalProperty.VOLTS_LL, ElectricalProperty.VOLTS_LL_AVG,
            ElectricalProperty.VOLTS_LN_AVG, ElectricalProperty.VOLTS_UNBALANCE,
            ElectricalProperty.PF, ElectricalProperty.PHASE_ANGLE, ElectricalProperty.KW,
            ElectricalProperty.KW_DEMAND, ElectricalProperty.KW_DEMAND_MAX, ElectricalProperty.KW_MAX,
            ElectricalProperty.KWH, ElectricalProperty.KVA, ElectricalProperty.KVAR, ElectricalProperty.FREQUENCY);

    /**
     * The private constructor leaves the static helpers as the only way to use the class.
     */
    private CircuitUtils() {
    }

    /**
     * The circuit's points keyed by the phase-independent electrical properties (AMPS, KW, KVA,
     * LOAD_PERCENT...). A single-phase circuit (phase A, B or C) that has no point for such a
     * property uses the point of its one phase instead, so a phase B circuit with only an AMPS_B
     * point gives that point under AMPS, and VOLTS_BN under VOLTS_LN. Properties without a point
     * are absent from the map. A circuit with no collection or no points gives an empty map.
     */
    public static Map<ElectricalProperty, PointEntity> getTypePhaseIndependentPoints(CircuitEntity circuitEntity) {
        // EnumMap iterates in the declaration order of ElectricalProperty, not in the order of
        // PHASE_INDEPENDENT_PROPERTIES.
        Map<ElectricalProperty, PointEntity> pointsByProperty = new EnumMap<>(ElectricalProperty.class);
        if (circuitEntity == null || circuitEntity.getCollection() == null
                || circuitEntity.getCollection().getOutputPoints() == null) {
            return pointsByProperty;
        }

        // Indexing once turns each of the property lookups below into a map get instead of a scan
        // over all output points.
        Map<ElectricalProperty, PointEntity> allPoints = new EnumMap<>(ElectricalProperty.class);
        for (PointEntity pointEntity : circuitEntity.getCollection().getOutputPoints()) {
            // The first point found for a property is kept.
            if (pointEntity.getElectricalProperty() != null) {
                allPoints.putIfAbsent(pointEntity.getElectricalProperty(), pointEntity);
            }
        }

        for (ElectricalProperty property : PHASE_INDEPENDENT_PROPERTIES) {
            PointEntity pointEntity = allPoints.get(property);
            // The null check on the phase comes before getSinglePhaseProperty, which calls
            // phase.name().
            if (pointEntity == null && Phase.getPhaseCount(circuitEntity.getPhase()) == 1
                    && circuitEntity.getPhase() != null) {
                // A property with no per-phase variant gives a null key, and EnumMap.get(null)
                // returns null, so that property is just left out.
                pointEntity = allPoints.get(getSinglePhaseProperty(property, circuitEntity.getPhase()));
            }
            if (pointEntity != null) {
                pointsByProperty.put(property, pointEntity);
            }
        }
        return pointsByProperty;
    }

    /**
     * The per-phase variant of a property for one phase, for example KW and B give KW_B, and
     * VOLTS_LN and B give VOLTS_BN. Null when the property has no per-phase variant.
     */
    private static ElectricalProperty getSinglePhaseProperty(ElectricalProperty property, Phase phase) {
        // VOLTS_LN puts the phase letter inside the name: VOLTS_LN with C gives VOLTS_CN, while
        // AMPS with C gives AMPS_C.
        String name = (property == ElectricalProperty.VOLTS_LN)
                ? "VOLTS_" + phase.name() + "N"
                : property.name() + "_" + phase.name();
        // Scanning values() rather than calling valueOf returns null for a name with no constant,
        // where valueOf would throw IllegalArgumentException.
        for (ElectricalProperty candidate : ElectricalProperty.values()) {
            if (candidate.name().equals(name)) {
                return candidate;
            }
        }
        return null;
    }
}
