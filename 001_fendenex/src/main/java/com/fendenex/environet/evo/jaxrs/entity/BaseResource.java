/*
 * Base of the older REST resources. The XmlElement names give the audit fields shorter element
 * names than the Java fields (creator, created, updater, updated). Links are created lazily.
 */
package com.fendenex.environet.evo.jaxrs.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * The older version's base of a REST resource with a numeric id: who made and changed it and when,
 * its version (for optimistic locking) and its links.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseResource {

    private long id;
    @XmlElement(name = "creator")
    private String createdBy;
    @XmlElement(name = "created")
    private Date createdDateTime;
    @XmlElement(name = "updater")
    private String lastUpdatedBy;
    @XmlElement(name = "updated")
    private Date updatedDateTime;
    private int version;
    /**
     * Null until the first addLink, so a resource without links serializes with no links element.
     */
    private List<Link> links;

    /**
     * Creates the list on first use, so callers need not check for null; duplicates are kept.
     */
    public void addLink(Link link) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(link);
    }
}
