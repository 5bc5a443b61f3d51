/*
 * Transfer form of a rack feed: the base DTO fields plus a name validated to at most 255
 * characters.
 */
package com.fendenex.environet.evo.itequipment.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A named power feed of racks. Feed names are unique.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class RackFeedDto extends BaseDto {

    /**
     * Nothing in this class checks that names are unique.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;
}
