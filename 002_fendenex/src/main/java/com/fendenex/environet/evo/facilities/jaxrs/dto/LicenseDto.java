package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Represents a single license.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseDto {

    /**
     * Id of the license
     */
    private String licenseId;

    /**
     * Path to the license on a specific site
     */
    private String path;

    /**
     * The license represented as Base64
     */
    private String bytesAsBase64;

    /**
     * Status of the license, determines if valid
     */
    private String status;

    /**
     * Version that the license was generated for
     */
    private String licensedVersion;

    /**
     * Host Id the license is linked to
     */
    private String hostId;

    /**
     * Date the license expires
     */
    private Date licenseExpiration;

    /**
     * Number of days before the license expires
     */
    private Integer daysUntilExpiration;

    /**
     * Date the license was generated
     */
    private String generated;

    /**
     * Email associated with the license
     */
    private String licensingEmail;

    private String licensingEmailReplyTo;


    /**
     * Points tier licensed for
     */
    private LicenseTierDto pointsTier;

    /**
     * Devices tier licensed for
     */
    private LicenseTierDto devicesTier;

    /**
     * Links to the license
     */
    private List<LinkDto> linkDtos;

    /**
     * Creates the list on first use, so links can be added to a DTO built empty or unmarshalled
     * without links. Until then getLinkDtos returns null, and callers must allow for that.
     */
    public void addLink(final LinkDto linkDto) {
        if (linkDtos == null) {
            linkDtos = new ArrayList<>();
        }
        // Appends with no check for duplicates. A null link is stored as an element.
        this.linkDtos.add(linkDto);
    }
}
