package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A unit's HTTP API answer whose data is the unit's system information (api/sys).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SysResponse extends ApiBaseResponse<ApiGetResponse.Sys> {
}
