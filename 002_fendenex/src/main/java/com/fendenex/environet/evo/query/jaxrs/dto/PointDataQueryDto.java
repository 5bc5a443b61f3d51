package com.fendenex.environet.evo.query.jaxrs.dto;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.query.DataSetQuery.RollUp;
import com.fendenex.environet.evo.query.DataSetQuery.RollUpFunction;
import com.fendenex.environet.evo.query.DataSetQuery.TimeFrame;
import lombok.Data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class PointDataQueryDto {
	/**
	 * Each instance gets a fresh id. The builder overwrites it with the id from the query string.
	 */
	private String queryId = CommonUtils.generateUUID();
	// uuid of point or point group to retrieve data from
	private String pointId;
	/**
	 * NONE and NOW are also what the parser uses when a part is empty or absent.
	 */
	private RollUp rollUp = RollUp.NONE;
	private RollUpFunction rollUpFunction = RollUpFunction.NONE;

	// Which timeframe to retrieve data for, which if set here will overwrite the default setting i.e. NOW
	private TimeFrame timeframe = TimeFrame.NOW;
	// If timeFrame is set to USER_DEFINED, also specify actual timeframe to retrieve data for
	private long userTimeFrameStart;
	private long userTimeFrameEnd;
}
