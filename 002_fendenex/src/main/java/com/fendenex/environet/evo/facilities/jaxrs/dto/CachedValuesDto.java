/*
 * Gathers cached per-key maps of component status, live point values, point status and last
 * successful poll time into one JAXB root element.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CachedValuesDto {

    private Map<String, ComponentStatusDto> componentStatusMap;

    /**
     * Live values are held only as strings, so no numeric type is kept here.
     */
    private Map<String, String> pointLiveValueMap;

    private Map<String, PointStatusDto> pointStatusMap;

    private Map<String, Date> lastSuccessfulPollMap;
}
