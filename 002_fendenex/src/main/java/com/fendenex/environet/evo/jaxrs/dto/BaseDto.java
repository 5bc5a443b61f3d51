package com.fendenex.environet.evo.jaxrs.dto;

import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;

/**
 * Base class for RESTful JAXB beans to provide metadata storage (last date and person updated) and relationships to other JAXB beans.
 *
 */
@Data
@XmlAccessorType(value = XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public abstract class BaseDto {

    /**
     * Unlike the other fields, id is tagged EVO_NIAGARA rather than EVO.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO_NIAGARA)
    private String id;

    /**
     * Date of creation of the parent asset.
     */
    @XmlElement(name = "created")
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private Date createdDateTime;

    /**
     * Date of last update of the parent asset.
     */
    @XmlElement(name = "updated")
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private Date updatedDateTime;

    /**
     * User that created the parent asset.
     */
    @XmlElement(name = "creator")
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private String createdBy;

    /**
     * User that last updated the parent asset.
     */
    @XmlElement(name = "updater")
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private String lastUpdatedBy;

    /**
     * Version of the parent asset.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private int version;

    /**
     * Was the version validated by client.
     */
    @XmlTransient
    private boolean versionValidated;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private String jobBatchId;

    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
    private List<LinkDto> links;

    /**
     * links stays null until the first add, so code reading getLinks must handle null as well as
     * an empty list.
     */
    public void addLink(LinkDto linkDto) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(linkDto);
    }

}
