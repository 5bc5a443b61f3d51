/*
 * Carries one history record in JSON or XML, with JAXB binding the fields directly and Lombok
 * generating the accessors. equals and hashCode include BaseDto's fields. The record is tied to
 * its history twice: by the prefix of its categoryId, and by historySummaryCategoryId.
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
 * One record of a history of the station, identified by its categoryId: the id of its history
 * summary (the history's id, "/station/history name") followed by "/" and the record's time in
 * milliseconds. The records of one history are those with its historySummaryCategoryId; a $filter
 * on timestamp reads them over a time range.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = true)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
public class HistoryDto extends BaseDto {

    /**
     * Example: a record at 1000 ms of the history whose summary id is /station/Temp has the
     * categoryId /station/Temp/1000.
     */
    private String categoryId;

    /**
     * Category id of the history summary that describes this history.
     */
    private String historySummaryCategoryId;

    /**
     * The time of the record. Its milliseconds are the number that ends the categoryId.
     */
    private Date timestamp;

    /**
     * The recorded value as shown: numbers in the point's display units.
     */
    private String value;

    /**
     * The point's status when the value was recorded, e.g. "{ok}" or "{fault}".
     */
    private String status;
}
