/*
 * Carries a location for REST transfer: a name of at most 255 characters, a postal address split
 * into free-text parts, and a nested contact. DeviceDto nests it, and PointDto carries it on
 * output.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A site where devices and racks are placed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class LocationDto extends BaseDto {

    /**
     * A null name passes the check; only names longer than 255 characters are rejected.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private String description;

    private String address;

    private String city;

    private String state;

    /**
     * zip is a string, so leading zeros and postal codes that are not numbers are kept as given.
     */
    private String zip;

    private ContactDto contact;
}
