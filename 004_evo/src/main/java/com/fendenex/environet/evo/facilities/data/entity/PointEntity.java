/*
 * Maps one point of a collection, with each setting in its own column: value source, history,
 * alarm, warning, SNMP, Modbus and BACnet blocks. The point owns collection_id. It refers to alarm
 * and warning classes through alarm_class_id and warning_class_id, and none of these links
 * cascade, so saving a point never saves its collection or classes.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.svc.BacnetObjectType;
import com.fendenex.environet.evo.facilities.svc.BacnetPropertyId;
import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;
import com.fendenex.environet.evo.facilities.svc.ModbusDataType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.SnmpDataType;
import com.fendenex.environet.evo.facilities.svc.ValueConfidence;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A point of a collection, stored flat: the alarm, warning, history, value source and protocol
 * settings that PointDto groups in nested configs are plain columns here. Limits and ranges are
 * strings so that "Infinity" and "-Infinity" can be stored; alarm and warning values are kept
 * comma-joined.
 */
@Entity
@Table(name = "point")
@Data
@ToString(exclude = {"collection"})
@EqualsAndHashCode(exclude = {"collection"}, callSuper = true)
public class PointEntity extends BaseEntity {

    /**
     * Owning side of the link to the collection. Left out of toString and equals/hashCode so the
     * collection and its points do not recurse into each other.
     */
    @ManyToOne
    @JoinColumn(name = "collection_id")
    private CollectionEntity collection;

    private String name;

    // Stored by name, like every enum field in this class, so renaming a PointType or any other
    // constant no longer matches the rows already stored.
    @Enumerated(EnumType.STRING)
    private PointType type;

    @Enumerated(EnumType.STRING)
    private ElectricalProperty electricalProperty;

    @Enumerated(EnumType.STRING)
    private SystemUnits units;

    /**
     * Named so, because PRECISION is a reserved word in MariaDB.
     */
    private Integer pointPrecision;

    private Boolean enabled;

    private Boolean writable;

    private Boolean propagateErrors;

    @Enumerated(EnumType.STRING)
    private ValueConfidence confidence;

    private String enumValues;

    private String gddId;

    // value source

    @Enumerated(EnumType.STRING)
    private PointValueSource valueSource;

    private String derivedFormula;

    @Enumerated(EnumType.STRING)
    private ValueConversion valueConversion;

    // Both are nullable Doubles with no default set here, next to the valueConversion they go
    // with.
    private Double valueScale;

    private Double valueOffset;

    // history

    private Boolean historyEnabled;

    // Kept as a string, like the limits.
    private String historyChangeTolerance;

    private Long historyForceInterval;

    private Integer historyRecordCapacity;

    // A separate flag next to historyRecordCapacity, not a special capacity value.
    private Boolean unlimitedRecordCapacity;

    // alarm

    private Boolean alarmEnabled;

    private Boolean alarmHighEnabled;

    // A limit is stored as text, for example "85.5" or "Infinity", and alarmHighEnabled decides
    // whether it applies, so a disabled limit keeps its value.
    private String alarmHighLimit;

    private Boolean alarmLowEnabled;

    private String alarmLowLimit;

    private Double alarmDeadband;

    private Long alarmTimeDelay;

    private String alarmMessage;

    private String alarmNormalMessage;

    private String alarmInstructions;

    // Comma-joined: three alarm values a, b and c are stored as "a,b,c".
    private String alarmValues;

    /**
     * Deleting an alarm class repoints this to the default class with a bulk update.
     */
    @ManyToOne
    @JoinColumn(name = "alarm_class_id")
    private AlarmClassEntity alarmClass;

    // warning

    private Boolean warningEnabled;

    private Boolean warningHighEnabled;

    private String warningHighLimit;

    private Boolean warningLowEnabled;

    private String warningLowLimit;

    private Double warningDeadband;

    private Long warningTimeDelay;

    private String warningMessage;

    private String warningNormalMessage;

    private String warningInstructions;

    private String warningValues;

    // Also an AlarmClassEntity, in its own column, so a point can carry different classes for
    // alarms and warnings.
    @ManyToOne
    @JoinColumn(name = "warning_class_id")
    private AlarmClassEntity warningClass;

    // SNMP

    private String snmpOid;

    @Enumerated(EnumType.STRING)
    private SnmpDataType snmpDataType;

    // Strings, so either end of the range can be open, stored as "-Infinity" or "Infinity".
    private String normalRangeMin;

    private String normalRangeMax;

    private String outOfNormalLimit;

    // Modbus

    @Enumerated(EnumType.STRING)
    private ModbusDataType modbusDataType;

    // The Modbus data address is kept as a string and is not parsed here.
    private String dataAddressValue;

    // This and the two bit fields below are nullable Integers; nothing here checks them against
    // modbusDataType.
    private Integer bitNumber;

    private Integer beginningBit;

    private Integer numberOfBits;

    // BACnet

    @Enumerated(EnumType.STRING)
    private BacnetObjectType objectType;

    // Read together with objectType and propertyId to name one property of one BACnet object.
    private Integer objectInstanceNumber;

    @Enumerated(EnumType.STRING)
    private BacnetPropertyId propertyId;
}
