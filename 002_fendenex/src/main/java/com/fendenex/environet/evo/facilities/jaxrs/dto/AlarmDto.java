/*
 * Carries station alarm records out to REST clients, and carries acknowledgements and new notes
 * back in. JAXB binds every field directly, so a new field appears in the XML under its own name.
 * The class belongs to the NIAGARA query extension group, as MaintenanceEventDto does, while
 * location, circuit and device DTOs belong to EVO.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.common.AlarmType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtension;
import com.fendenex.environet.evo.query.QueryExtensionGroup;
import com.fendenex.environet.evo.query.common.AlertStateValueTransformer;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One alarm record of the station. The station fills every field; a client sends one back only to
 * acknowledge the alarm or to add notes. An alarm is identified by its categoryId, the station's
 * record id.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class AlarmDto extends BaseDto {

    /**
     * equals and hashCode also compare the inherited BaseDto fields, so two copies of one alarm
     * that differ only there are not equal.
     */
    private String categoryId;

    /**
     * Category id of the alarm summary this alarm is counted in.
     */
    private String alarmSummaryCategoryId;

    /**
     * Display name of the alarm source.
     */
    private String source;

    private String sourceState;

    /**
     * Name of the station's alert state, e.g. OFF_NORMAL_UNACKED. Ordering by this field follows
     * urgency rather than the alphabet.
     */
    @QueryExtension(valueTransformer = AlertStateValueTransformer.class)
    private String alertState;

    private AlarmType alarmType;

    private Date alarmTime;

    /**
     * Id of the point that raised the alarm, when a point did.
     */
    private String pointId;

    /**
     * Display names of where the alarm came from.
     */
    private String point;
    /**
     * Like point, these are names of the places the alarm came from; collectionId and tenantId are
     * ids rather than names.
     */
    private String device;
    private String collectionId;
    private String location;
    private String circuit;
    private String rack;
    private String tenant;
    private String tenantId;
    private String groupPath;

    /**
     * The value that raised the alarm, in the point's display units.
     */
    private String value;

    private String fromState;
    private String toState;

    /**
     * Milliseconds from the alarm to its return to normal, or to now while it is not normal.
     */
    private long duration;

    /**
     * These flags are primitive booleans, so an alarm sent back without them deserializes as false
     * rather than null, and a client cannot leave them unset.
     */
    private boolean acknowledgementRequired;

    /**
     * acknowledgedBy and acknowledgedTime are objects and stay null when absent; only acknowledged
     * itself defaults to false.
     */
    private boolean acknowledged;
    private String acknowledgedBy;
    private Date acknowledgedTime;

    private Date normalTime;
    private Date lastUpdateTime;

    /**
     * Name of the alarm class the record was routed to.
     */
    private String alarmClass;

    private String message;
    private String instructions;
    private String details;

    /**
     * The limits are text, as in PointDto.AlarmConfig, so values such as "Infinity" pass through
     * without being parsed.
     */
    private String lowLimit;
    private String highLimit;

    /**
     * The notes travel with the alarm, and only the createdTime of each entry separates notes
     * already kept from notes to add.
     */
    private List<Note> notes;

    /**
     * A note on an alarm. A note without a created time is a new one to add.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Note {
        private String note;
        private String createdBy;
        private Date createdTime;
    }
}
