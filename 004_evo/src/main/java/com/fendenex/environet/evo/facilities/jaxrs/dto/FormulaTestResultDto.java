package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The result of evaluating a collection formula on the station.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FormulaTestResultDto {

    /**
     * The formula's value, as text in the tested point type: a number rounded to the precision,
     * true or false, or the text itself.
     */
    private String value;
}
