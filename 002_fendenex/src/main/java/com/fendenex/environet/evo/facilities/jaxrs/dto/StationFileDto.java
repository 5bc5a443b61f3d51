/*
 * Holds one installation file as a JAXB bean read and written by field, with Lombok generating
 * accessors, equals, hashCode and toString. The directory, name and absolute path locate the file,
 * and its content sits in one of two fields, either Base64 or plain text.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A file in the station's installation: certificates, licenses and MIB files travel in this form.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StationFileDto {

    /**
     * Directory of the file, relative to the station's home; empty for the home itself.
     */
    private String stationDirectory;

    private String fileName;

    /**
     * Absolute path of the file on the station host.
     */
    private String path;

    /**
     * File content as Base64.
     */
    private String bytesAsBase64;

    /**
     * File content as plain text, as uploaded for an import.
     */
    private String rawFileData;
}
