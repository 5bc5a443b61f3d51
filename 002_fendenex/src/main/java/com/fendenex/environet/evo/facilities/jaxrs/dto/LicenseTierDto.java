package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One tier of a license: how many items it allows and how many are enabled now.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseTierDto {

    /**
     * Number of items the tier allows; -1 means unlimited.
     */
    private int limit;

    /**
     * Number of items currently enabled against this tier.
     */
    private int enabledCount;
}
