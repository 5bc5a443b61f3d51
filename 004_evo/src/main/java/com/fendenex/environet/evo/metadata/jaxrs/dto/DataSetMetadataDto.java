/*
 * Lists the timeframes, roll-ups and roll-up functions a client can choose for a data set query,
 * each as a shown label and the value to send back.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The choices common to every data set query: timeframes, roll-ups and roll-up functions.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetMetadataDto {
    private List<DisplayValueMetadataDto> timeFrames;
    private List<DisplayValueMetadataDto> rollUps;
    private List<DisplayValueMetadataDto> rollUpFunctions;
}
