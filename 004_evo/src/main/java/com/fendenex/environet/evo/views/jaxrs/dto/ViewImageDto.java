/*
 * Holds an uploaded view image between client and server. As an XML root element with field access
 * it can be marshalled alone. Lombok's equals and hashCode also compare the fields inherited from
 * BaseDto, so two images with the same name but different base fields differ.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An image uploaded for views. The client sends the name, extension and Base64 content; the reply
 * carries the stored file's path instead of the content.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewImageDto extends BaseDto {

    private String name;

    /**
     * Name of a ViewImageFileExtension constant, in any case.
     */
    private String fileExtension;

    /**
     * File content as Base64.
     */
    private String fileBytes;

    /**
     * Path of the stored image below the view image directory.
     */
    private String relativeFilePath;
}
