/*
 * Exposes a circuit's measurement points as a table keyed by electrical property, with a getter
 * and a setter bound to the matching field of the CircuitDto or of one of its per-phase DTOs. The
 * constructor first works out from the circuit's phase which phase DTOs must exist and creates
 * empty ones on the passed circuit, then registers circuit-wide properties and, for each phase DTO
 * present, that phase's properties. Callers then read points by property with get, write them with
 * set, or collect all non-null points with getCircuitPoints; writes land directly in the
 * CircuitDto given to the constructor.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircuitPointMapper {

    /**
     * addToMaps fills both maps with the same key in one call, so a property has a getter exactly
     * when it has a setter.
     */
    private final Map<ElectricalProperty, MapGetter> getters;
    private final Map<ElectricalProperty, MapSetter> setters;

    public CircuitPointMapper(CircuitDto circuitDto) {
        this.getters = new HashMap<>();
        this.setters = new HashMap<>();
        Phase circuitPhase = circuitDto.getPhase();
        // The phase letters set these flags: two-letter phases in either order and the three
        // rotations of ABC imply their letters, while a null phase or any other constant leaves
        // all three false so no phase DTO is created.
        boolean shouldHavePhaseA = false, shouldHavePhaseB = false, shouldHavePhaseC = false;

        if (circuitPhase != null) {
            switch (circuitPhase) {
                case A:
                    shouldHavePhaseA = true;
                    break;
                case B:
                    shouldHavePhaseB = true;
                    break;
                case C:
                    shouldHavePhaseC = true;
                    break;
                case AB:
                case BA:
                    shouldHavePhaseA = true;
                    shouldHavePhaseB = true;
                    break;
                case BC:
                case CB:
                    shouldHavePhaseB = true;
                    shouldHavePhaseC = true;
                    break;
                case CA:
                case AC:
                    shouldHavePhaseA = true;
                    shouldHavePhaseC = true;
                    break;
                case ABC:
                case BCA:
                case CAB:
                    shouldHavePhaseA = true;
                    shouldHavePhaseB = true;
                    shouldHavePhaseC = true;
                    break;
                default:
                    break;
            }
        }

        // Creating missing phase DTOs here, before the registration below, is what lets set store
        // a per-phase point, since per-phase properties are registered only for phase DTOs that
        // exist. Example: phase BC with only phase B present gets an empty phase C, so AMPS_C
        // becomes settable, while phase A stays null and AMPS_A is not registered.
        if (shouldHavePhaseA && circuitDto.getPhaseA() == null) {
            circuitDto.setPhaseA(new CircuitDto.CircuitPhaseDto());
        }
        if (shouldHavePhaseB && circuitDto.getPhaseB() == null) {
            circuitDto.setPhaseB(new CircuitDto.CircuitPhaseDto());
        }
        if (shouldHavePhaseC && circuitDto.getPhaseC() == null) {
            circuitDto.setPhaseC(new CircuitDto.CircuitPhaseDto());
        }


        // Circuit-wide properties are registered whatever the phase.
        addToMaps(ElectricalProperty.AMPS, circuitDto::getAmps, circuitDto::setAmps);
        addToMaps(ElectricalProperty.AMPS_N, circuitDto::getAmpsN, circuitDto::setAmpsN);
        addToMaps(ElectricalProperty.AMPS_EARTH, circuitDto::getAmpsEarth, circuitDto::setAmpsEarth);
        addToMaps(ElectricalProperty.AMPS_DEMAND, circuitDto::getAmpsDemand, circuitDto::setAmpsDemand);
        addToMaps(ElectricalProperty.AMPS_DEMAND_MAX, circuitDto::getAmpsDemandMax, circuitDto::setAmpsDemandMax);
        addToMaps(ElectricalProperty.AMPS_MAX, circuitDto::getAmpsMax, circuitDto::setAmpsMax);
        addToMaps(ElectricalProperty.AMPS_AVG, circuitDto::getAmpsAvg, circuitDto::setAmpsAvg);
        addToMaps(ElectricalProperty.AMPS_UNBALANCE, circuitDto::getAmpsUnbalance, circuitDto::setAmpsUnbalance);
        addToMaps(ElectricalProperty.BREAKER_SIZE, circuitDto::getBreakerSize, circuitDto::setBreakerSize);
        addToMaps(ElectricalProperty.LOAD_PERCENT, circuitDto::getLoadPercent, circuitDto::setLoadPercent);

        addToMaps(ElectricalProperty.VOLTS_LN, circuitDto::getVoltsLn, circuitDto::setVoltsLn);
        addToMaps(ElectricalProperty.VOLTS_LL, circuitDto::getVoltsLl, circuitDto::setVoltsLl);
        addToMaps(ElectricalProperty.VOLTS_LL_AVG, circuitDto::getVoltsLlAvg, circuitDto::setVoltsLlAvg);
        addToMaps(ElectricalProperty.VOLTS_LN_AVG, circuitDto::getVoltsLnAvg, circuitDto::setVoltsLnAvg);
        addToMaps(ElectricalProperty.VOLTS_UNBALANCE, circuitDto::getVoltsUnbalance, circuitDto::setVoltsUnbalance);

        addToMaps(ElectricalProperty.PF, circuitDto::getPf, circuitDto::setPf);
        addToMaps(ElectricalProperty.PHASE_ANGLE, circuitDto::getPhaseAngle, circuitDto::setPhaseAngle);
        addToMaps(ElectricalProperty.KW, circuitDto::getKw, circuitDto::setKw);
        addToMaps(ElectricalProperty.KW_DEMAND, circuitDto::getKwDemand, circuitDto::setKwDemand);
        addToMaps(ElectricalProperty.KW_DEMAND_MAX, circuitDto::getKwDemandMax, circuitDto::setKwDemandMax);
        addToMaps(ElectricalProperty.KW_MAX, circuitDto::getKwMax, circuitDto::setKwMax);
        addToMaps(ElectricalProperty.KWH, circuitDto::getKwh, circuitDto::setKwh);
        addToMaps(ElectricalProperty.KVA, circuitDto::getKva, circuitDto::setKva);
        addToMaps(ElectricalProperty.KVAR, circuitDto::getKvar, circuitDto::setKvar);
        addToMaps(ElectricalProperty.FREQUENCY, circuitDto::getFrequency, circuitDto::setFrequency);

        if (circuitDto.getPhaseA() != null) {
            // Each method reference here captures the phase DTO returned by getPhaseA at this
            // moment, so replacing the phase DTO on the circuit later is not seen by these getters
            // and setters.
            addToMaps(ElectricalProperty.AMPS_A, circuitDto.getPhaseA()::getAmps, circuitDto.getPhaseA()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_A, circuitDto.getPhaseA()::getLoadPercent, circuitDto.getPhaseA()::setLoadPercent);
            // The phase A line-to-line field is keyed by circuit phase: AC binds it to VOLTS_CA,
            // BA leaves it unbound because phase B then carries VOLTS_AB, and every other phase
            // binds VOLTS_AB. Together with the matching branches for phases B and C this never
            // registers one line-to-line key twice, so no phase overwrites another's entry.
            if (Phase.AC == circuitPhase) { // VA voltage is actually CA/AC
                addToMaps(ElectricalProperty.VOLTS_CA, circuitDto.getPhaseA()::getVoltsLl, circuitDto.getPhaseA()::setVoltsLl);
            } else if (Phase.BA != circuitPhase) { // not VA voltage
                addToMaps(ElectricalProperty.VOLTS_AB, circuitDto.getPhaseA()::getVoltsLl, circuitDto.getPhaseA()::setVoltsLl); // default (standard,AB,CA)
            }
            addToMaps(ElectricalProperty.VOLTS_AN, circuitDto.getPhaseA()::getVoltsLn, circuitDto.getPhaseA()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_A, circuitDto.getPhaseA()::getPf, circuitDto.getPhaseA()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_A, circuitDto.getPhaseA()::getPhaseAngle, circuitDto.getPhaseA()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_A, circuitDto.getPhaseA()::getKw, circuitDto.getPhaseA()::setKw);
            addToMaps(ElectricalProperty.KWH_A, circuitDto.getPhaseA()::getKwh, circuitDto.getPhaseA()::setKwh);
            addToMaps(ElectricalProperty.KVA_A, circuitDto.getPhaseA()::getKva, circuitDto.getPhaseA()::setKva);
            addToMaps(ElectricalProperty.KVAR_A, circuitDto.getPhaseA()::getKvar, circuitDto.getPhaseA()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_A, circuitDto.getPhaseA()::getFrequency, circuitDto.getPhaseA()::setFrequency);
        }
        if (circuitDto.getPhaseB() != null) {
            addToMaps(ElectricalProperty.AMPS_B, circuitDto.getPhaseB()::getAmps, circuitDto.getPhaseB()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_B, circuitDto.getPhaseB()::getLoadPercent, circuitDto.getPhaseB()::setLoadPercent);
            // For BA the phase B field takes VOLTS_AB, for CB it stays unbound because phase C
            // carries VOLTS_BC, and otherwise it is VOLTS_BC.
            if (Phase.BA == circuitPhase) { // VB voltage is actually BA
                addToMaps(ElectricalProperty.VOLTS_AB, circuitDto.getPhaseB()::getVoltsLl, circuitDto.getPhaseB()::setVoltsLl);
            } else if (Phase.CB != circuitPhase) { // not VB voltage
                addToMaps(ElectricalProperty.VOLTS_BC, circuitDto.getPhaseB()::getVoltsLl, circuitDto.getPhaseB()::setVoltsLl); // default (standard,AB,CA)

            }
            addToMaps(ElectricalProperty.VOLTS_BN, circuitDto.getPhaseB()::getVoltsLn, circuitDto.getPhaseB()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_B, circuitDto.getPhaseB()::getPf, circuitDto.getPhaseB()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_B, circuitDto.getPhaseB()::getPhaseAngle, circuitDto.getPhaseB()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_B, circuitDto.getPhaseB()::getKw, circuitDto.getPhaseB()::setKw);
            addToMaps(ElectricalProperty.KWH_B, circuitDto.getPhaseB()::getKwh, circuitDto.getPhaseB()::setKwh);
            addToMaps(ElectricalProperty.KVA_B, circuitDto.getPhaseB()::getKva, circuitDto.getPhaseB()::setKva);
            addToMaps(ElectricalProperty.KVAR_B, circuitDto.getPhaseB()::getKvar, circuitDto.getPhaseB()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_B, circuitDto.getPhaseB()::getFrequency, circuitDto.getPhaseB()::setFrequency);
        }
        if (circuitDto.getPhaseC() != null) {
            addToMaps(ElectricalProperty.AMPS_C, circuitDto.getPhaseC()::getAmps, circuitDto.getPhaseC()::setAmps);
            addToMaps(ElectricalProperty.LOAD_PERCENT_C, circuitDto.getPhaseC()::getLoadPercent, circuitDto.getPhaseC()::setLoadPercent);
            // For CB the phase C field takes VOLTS_BC, for AC it stays unbound because phase A
            // carries VOLTS_CA, and otherwise it is VOLTS_CA; so with phase ABC the three fields
            // map to AB, BC and CA in turn.
            if (Phase.CB == circuitPhase) { // VC voltage is actually CB/BC
                addToMaps(ElectricalProperty.VOLTS_BC, circuitDto.getPhaseC()::getVoltsLl, circuitDto.getPhaseC()::setVoltsLl);
            } else if (Phase.AC != circuitPhase) { // not VC voltage
                addToMaps(ElectricalProperty.VOLTS_CA, circuitDto.getPhaseC()::getVoltsLl, circuitDto.getPhaseC()::setVoltsLl); // default (standard,AB,CA)
            }
            addToMaps(ElectricalProperty.VOLTS_CN, circuitDto.getPhaseC()::getVoltsLn, circuitDto.getPhaseC()::setVoltsLn);
            addToMaps(ElectricalProperty.PF_C, circuitDto.getPhaseC()::getPf, circuitDto.getPhaseC()::setPf);
            addToMaps(ElectricalProperty.PHASE_ANGLE_C, circuitDto.getPhaseC()::getPhaseAngle, circuitDto.getPhaseC()::setPhaseAngle);
            addToMaps(ElectricalProperty.KW_C, circuitDto.getPhaseC()::getKw, circuitDto.getPhaseC()::setKw);
            addToMaps(ElectricalProperty.KWH_C, circuitDto.getPhaseC()::getKwh, circuitDto.getPhaseC()::setKwh);
            addToMaps(ElectricalProperty.KVA_C, circuitDto.getPhaseC()::getKva, circuitDto.getPhaseC()::setKva);
            addToMaps(ElectricalProperty.KVAR_C, circuitDto.getPhaseC()::getKvar, circuitDto.getPhaseC()::setKvar);
            addToMaps(ElectricalProperty.FREQUENCY_C, circuitDto.getPhaseC()::getFrequency, circuitDto.getPhaseC()::setFrequency);
        }
    }

    /**
     * Returns a new list of every registered point that is not null, in HashMap iteration order,
     * so the order is not fixed; unlike get, no check of the point's electrical property is made.
     */
    public List<PointDto> getCircuitPoints() {
        List<PointDto> pointDtos = new ArrayList<>();
        if (!getters.isEmpty()) {
            for (MapGetter mapGetter : getters.values()) {
                if (mapGetter.get() != null) {
                    pointDtos.add(mapGetter.get());
                }
            }
        }
        return pointDtos;
    }

    /**
     * Returns the live map itself, so changes made through it alter what get and getCircuitPoints
     * see.
     */
    public Map<ElectricalProperty, MapGetter> getGetters() {
        return getters;
    }

    private void addToMaps(ElectricalProperty electricalProperty, MapGetter getter, MapSetter setter) {
        getters.put(electricalProperty, getter);
        setters.put(electricalProperty, setter);
    }

    /**
     * A property with no registered setter, such as AMPS_B when the circuit has no phase B DTO, is
     * ignored without error.
     */
    public void set(ElectricalProperty electricalProperty, PointDto pointDto) {
        MapSetter mapSetter = setters.get(electricalProperty);
        if (mapSetter != null) {
            mapSetter.set(pointDto);
        }
    }

    /**
     * Returns null when the property is unregistered, when the field is null, or when the stored
     * point names a different property; a point whose property is null is accepted. Example: if
     * the field bound to KW_A holds a point tagged KVA_A, get(KW_A) returns null while
     * getCircuitPoints still includes that point.
     */
    public PointDto get(ElectricalProperty electricalProperty) {
        MapGetter mapGetter = getters.get(electricalProperty);
        if (mapGetter != null) {
            PointDto pointDto = mapGetter.get();
            if (pointDto != null && (pointDto.getElectricalProperty() == null || pointDto.getElectricalProperty() == electricalProperty)) {
                return pointDto;
            }
        }
        return null;
    }

    /**
     * Public so callers of getGetters can invoke the getters; the setter interface is
     * package-private and used only through set.
     */
    public interface MapGetter {
        PointDto get();
    }

    interface MapSetter {
        void set(PointDto pointDto);
    }
}
