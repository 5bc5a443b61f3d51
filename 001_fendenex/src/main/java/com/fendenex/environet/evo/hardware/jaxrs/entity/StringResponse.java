package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A unit's HTTP API answer whose data is a text value.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StringResponse extends ApiBaseResponse<String> {
}
