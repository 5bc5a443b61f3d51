/*
 * Result of one point data query, tied to its query by queryId and holding the point's values as
 * DataSetDto entry values; JAXB serializes the fields directly and Lombok generates the accessors.
 */
package com.fendenex.environet.evo.query.jaxrs.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import lombok.Data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to one PointDataQueryDto: the values of its point for the query's timeframe.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointDataQueryResultDto {
	// queryId of the PointDataQueryDto this result answers
	private String queryId;
	private List<DataSetDto.Entry.Value> values;
}
