/*
 * Pairs a relation with an href as a JAXB type serialized by field; the no-argument constructor
 * serves JAXB, and the two-argument one serves callers.
 */
package com.fendenex.environet.evo.jaxrs.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link from a RESTful JAXB bean to a resource, such as the bean's own URI.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(value = XmlAccessType.FIELD)
public class LinkDto {

    private Relationship rel;

    private String href;

    public LinkDto(Relationship rel, String href) {
        this.rel = rel;
        this.href = href;
    }

    /**
     * The lower-case constant name is the value written out, since JAXB uses enum names by
     * default.
     */
    public enum Relationship {
        self
    }

}
