/*
 * Carries a point for REST transfer. It nests the alarm and warning levels (both of type
 * AlarmConfig), the history settings, the value source and the SNMP, Modbus or BACnet source
 * settings, plus output-only links to the point's owner. Only non-null values are applied on a
 * write, so a client sends just what changes; the live value is also gated by setLiveValue.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A point of a collection (device, circuit, rack, group or tenant). The stored point is flat; here
 * its settings are grouped into the nested alarm, warning, history, value source and protocol
 * configs. Wrapper types throughout, so a value left out of an update or template stays null and
 * is not applied.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class PointDto extends BaseDto {

    /**
     * Must not contain '/', '\', '{' or '}', which formulas and paths use.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Output only: "Owner path/Point name", e.g. "Lab/PDU1/Current".
     */
    private String pointPath;

    private String collectionId;

    private PointType type;

    /**
     * CircuitPointMapper uses this property to place the point in a CircuitDto field.
     */
    private ElectricalProperty electricalProperty;

    private Boolean enabled;

    private Boolean writable;

    private Boolean propagateErrors;

    private String gddId;

    private SystemUnits units;

    /**
     * Decimal places; only NUMERIC and NUMERIC_BITS points take one.
     */
    private Integer precision;

    /**
     * Enumerated range of an ENUM point.
     */
    private String enumValues;

    private ValueConfidence confidence;

    /**
     * The current value; on an update it is written to the point only when setLiveValue is true.
     */
    private String liveValue;

    /**
     * This is a Boolean, so a null value does not open the gate on liveValue. A client must send
     * true to write a value; a liveValue sent without it is ignored.
     */
    private Boolean setLiveValue;

    /**
     * Output only, from the cached point status.
     */
    private ComponentStatus status;

    /**
     * Output only; set when status is FAULT.
     */
    private String faultCause;

    /**
     * Both levels use the one AlarmConfig type, so the same fields mean alarm settings here and
     * warning settings in warningConfig.
     */
    private AlarmConfig alarmConfig;

    private AlarmConfig warningConfig;

    private HistoryConfig historyConfig;

    private ProxyConfig proxyConfig;

    private SnmpPointConfigDto snmpConfig;

    private ModbusPointConfigDto modbusConfig;

    private BacnetPointConfigDto bacnetConfig;

    /**
     * Output only: the owner of the point's collection, in minimal form, and its location.
     */
    private DeviceDto device;

    /**
     * Like device, these are output-only views of the point's owner and location.
     */
    private CircuitDto circuit;

    private RackDto rack;

    private GroupDto group;

    private TenantDto tenant;

    private LocationDto location;

    /**
     * High/low limit or value alarm settings; used for both the alarm and the warning level.
     * Limits are strings so that "Infinity" and "-Infinity" can be given.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AlarmConfig {

        private Boolean enabled;

        /**
         * Values that raise the alarm on non-numeric points.
         */
        private List<String> alarmValues;

        /**
         * lowLimitEnabled and highLimitEnabled switch each limit on its own, so a point can alarm
         * on one side only.
         */
        private Boolean lowLimitEnabled;

        private Boolean highLimitEnabled;

        /**
         * Because the limits are strings, a missing limit stays null and an open side can be
         * "Infinity" rather than some very large number.
         */
        private String lowLimit;

        private String highLimit;

        private AlarmClassDto alarmClass;

        private Long timeDelay;

        private Double deadband;

        private String alarmMessage;

        private String normalMessage;

        private String instructions;
    }

    /**
     * History collection settings.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class HistoryConfig {

        private Boolean enabled;

        /**
         * Milliseconds between records written even when the value does not change.
         */
        private Long forceInterval;

        /**
         * A string so that "Infinity" can be given.
         */
        private String changeTolerance;

        /**
         * recordCapacity is boxed, so an absent capacity stays null instead of becoming 0, which
         * would be a real capacity.
         */
        private Integer recordCapacity;

        private Boolean unlimitedRecordCapacity;
    }

    /**
     * Where the point's value comes from and how it is converted.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProxyConfig {

        /**
         * This decides which of the fields below apply: derivedFormula for derived, constant or
         * proxy points, and lastSuccessfulPoll for polled ones.
         */
        private PointValueSource valueSource;

        /**
         * Formula of a derived, constant or proxy point.
         */
        private String derivedFormula;

        private ValueConversion valueConversion;

        /**
         * valueOffset and valueScale are Doubles, so null means "not given" rather than an offset
         * of 0 or a scale of 0.
         */
        private Double valueOffset;

        private Double valueScale;

        /**
         * Output only: the device's last successful poll, for polled points.
         */
        private Date lastSuccessfulPoll;

        /**
         * Output only: the point a PROXY point reads, in minimal form.
         */
        private PointDto proxyPoint;
    }
}
