package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The stations the web application works with.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StationsDto {

    /**
     * Each station's configuration with its id; here the one primary station.
     */
    private List<StationDto> stations;
}
