/*
 * Describes a circuit for REST transfer. It carries the circuit's identity and placement (device,
 * rack, rack feed and tenant), then one PointDto for each measured quantity at circuit level, and
 * the same again for each phase through CircuitPhaseDto. Each point field holds a single point or
 * stays null when no point serves that property.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.CircuitType;
import com.fendenex.environet.evo.facilities.svc.Phase;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A circuit of a device, with one point per electrical property (CircuitPointMapper binds each
 * ElectricalProperty to one of these fields) and the per-phase points in phaseA, phaseB and phaseC.
 * The circuit's own points live in its collection (collectionId). The tenant is left out of
 * toString and equals/hashCode because TenantService links a tenant's circuits back to the tenant,
 * which would otherwise recurse.
 */
@Data
@EqualsAndHashCode(callSuper = true, exclude = {"tenant"})
@ToString(exclude = {"tenant"})
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class CircuitDto extends BaseDto {

    // This is the same 255-character limit the other named DTOs use, and it applies only when the
    // name is not null.
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private CircuitType circuitType;

    private Phase phase;

    /**
     * True for an input (feed) circuit, false for an output (branch) circuit.
     */
    private Boolean isInput;

    /**
     * Position of the circuit in its device's enclosure.
     */
    private Integer position;

    // collectionId names the collection by id, and collection carries it in full; they are
    // separate fields and nothing here keeps them equal.
    private DeviceDto device;

    private String collectionId;

    private CollectionDto collection;

    // Because tenant is excluded, two circuits that differ only in tenant compare as equal. Any
    // new field that points back to a parent needs the same exclusion in both annotation lists.
    private TenantDto tenant;

    /**
     * The rack the circuit is placed in, by id; null when it is in no rack.
     */
    private String rackId;

    /**
     * The rack's path, as CircuitService builds it; filled on reads only.
     */
    private String rackPath;

    /**
     * The rack feed that powers the circuit, by id or by name. Feed names are unique; a name
     * that no feed has yet creates the feed.
     */
    private String rackFeedId;
    private String rackFeedName;

    // Each phase has its own set of points; the circuit-level fields below cover several of the
    // same quantities for the circuit as a whole.
    private CircuitPhaseDto phaseA;
    private CircuitPhaseDto phaseB;
    private CircuitPhaseDto phaseC;

    // Each field holds at most one point. CircuitPointMapper picks the field from the point's
    // ElectricalProperty, so a new property needs a new field here as well as a mapping there.
    private PointDto amps;
    private PointDto ampsN;
    private PointDto ampsEarth;
    private PointDto ampsDemand;
    private PointDto ampsDemandMax;
    private PointDto ampsMax;
    private PointDto ampsAvg;
    private PointDto ampsUnbalance;
    private PointDto breakerSize;
    private PointDto loadPercent;

    private PointDto voltsLn;
    private PointDto voltsLl;
    private PointDto voltsLlAvg;
    private PointDto voltsLnAvg;
    private PointDto voltsUnbalance;

    private PointDto pf;
    private PointDto phaseAngle;
    private PointDto kw;
    private PointDto kwDemand;
    private PointDto kwDemandMax;
    private PointDto kwMax;
    private PointDto kwh;
    private PointDto kva;
    private PointDto kvar;
    private PointDto frequency;

    /**
     * The points of one phase of the circuit.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CircuitPhaseDto {
        private PointDto amps;
        private PointDto loadPercent;
        private PointDto voltsLl;
        private PointDto voltsLn;
        private PointDto pf;
        private PointDto phaseAngle;
        private PointDto kw;
        private PointDto kwh;
        private PointDto kva;
        private PointDto kvar;
        private PointDto frequency;
    }
}
