/*
 * Base of the older paged lists; subclasses add the page's entries.
 */
package com.fendenex.environet.evo.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * The older version's base of a page of a list: how many entries there are in all.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PagedList {

    /**
     * A long, unlike the int count of QueryResult.
     */
    private long totalCount;
}
