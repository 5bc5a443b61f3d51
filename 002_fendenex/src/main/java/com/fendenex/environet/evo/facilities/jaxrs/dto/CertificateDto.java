/*
 * Carries one certificate as a JAXB root element: its id, path, Base64-encoded bytes, version,
 * date strings and a lazily built list of links.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class CertificateDto {

    private String certificateId;

    private String path;

    private String bytesAsBase64;

    private String certificateVersion;

    /**
     * Generated and expiration are plain strings, and no date format is checked here.
     */
    private String generated;

    private String expiration;

    private List<LinkDto> links;

    /**
     * Creates the list on first use, so links stays null until a link is added and readers must
     * allow for null.
     */
    public void addLink(LinkDto linkDto)
    {
        if (links == null)
        {
            links = new ArrayList<>();
        }
        links.add(linkDto);
    }
}
