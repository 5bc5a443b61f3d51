/*
 * Pairs a parsed unit with the CSV line it came from and that line's number, so import errors can
 * point back to the row.
 */
package com.fendenex.environet.evo.hardware.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One row of a hardware CSV import: its number, its text and the unit read from it.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HardwareCsvImport {

    private int rowNumber;
    private String rawImport;
    /**
     * The unit read from rawImport.
     */
    private Hardware hardware;
}
