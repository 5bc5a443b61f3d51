/*
 * Transfer form of an asset for the REST and CSV layers: its name, its computed path and its
 * parent, given as a nested RackDto or AssetDto. On writes the nested parent objects serve only as
 * references, so a client can place an asset by id alone.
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
 * An IT asset, placed in a rack or an enclosure (an asset that holds other assets), or in neither.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class AssetDto extends BaseDto {

    /**
     * At most 255 characters. Blank names, and names already used in the same place, are refused
     * by AssetService, not here.
     */
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    /**
     * Path of the asset, used to name it in CSV files: the path of its rack or enclosure and its
     * name joined with "/" ("Site/Rack/Asset", "Site/Rack/Enclosure/Asset"), or just its name.
     */
    private String path;

    /**
     * The rack the asset is placed in, if any. On create and update only its id is read.
     */
    private RackDto rack;

    /**
     * The enclosure asset that holds this asset, if any. On create and update only its id is read.
     */
    private AssetDto enclosure;
}
