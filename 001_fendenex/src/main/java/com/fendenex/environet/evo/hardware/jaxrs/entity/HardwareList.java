/*
 * Holds one page of units; totalCount is the number of matching units overall, so it can be larger
 * than the list's size.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A page of units and how many there are in all.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareList {

    private List<Hardware> hardwareList;
    private int totalCount;
}
