/*
 * Carries the SNMP object a point reads, with its data type and its normal range; PointDto nests
 * it as snmpConfig.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.SnmpDataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * SNMP source of a point. Range values are strings so that "Infinity" and "-Infinity" can be
 * given.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class SnmpPointConfigDto {

    private String oid;

    private SnmpDataType dataType;

    private String normalRangeMin;

    private String normalRangeMax;

    private String outOfNormalLimit;
}
