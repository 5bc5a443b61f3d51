/*
 * Describes one Niagara component for JAXB and other serializers: identifying and location names,
 * tenant and grouping data, input and output points, network settings, and its place in a
 * component tree. Lombok's @Data generates the accessors, equals and hashCode, which also recurse
 * into the nested lists.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class NiagaraComponentDto {
    private String id;
    private String name;
    private String locationName;
    private String deviceName;
    private String rackName;
    private String circuitName;
    private String tenantId;
    private String tenantName;
    private String groupPath;
    private String alarmSourceName;
    private Boolean enabled;

    private List<PointDto> outputPoints;
    private List<PointDto> inputPoints;
    private NetworkConfigDto networkConfig;
    /**
     * The parent is referenced only by id, while children are nested objects.
     */
    private String parentComponentId;
    private List<NiagaraComponentDto> childComponents;

}
