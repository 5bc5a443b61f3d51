package com.fendenex.environet.evo.metadata.jaxrs.dto;

import com.fendenex.environet.evo.metadata.svc.SystemUnits;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Dto containing all units.
 *
 * It is used as jaxrs entity.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SystemUnitsDto {
    /**
     * Field access means JAXB reads and writes this list directly rather than through the Lombok
     * accessors.
     */
    private List<SystemUnits> units;
}
