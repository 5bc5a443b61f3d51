/*
 * Holds summary data for one history, its point, state, fault cause, record capacity and count,
 * and newest and oldest record times, which JAXB reads and writes straight from the fields.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok's generated equals and hashCode also compare the BaseDto fields, because callSuper is
 * true.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class HistorySummaryDto extends BaseDto {

    private String categoryId;

    private String historyName;

    private String collectionId;

    /**
     * Serialized as a nested element.
     */
    private PointDto point;

    private String pointType;

    private String state;

    private String faultCause;

    private int recordCapacity;

    private boolean unlimitedRecordCapacity;

    private int currentRecords;

    private Date newestRecordTime;

    private Date oldestRecordTime;

    private String units;
}
