/*
 * A relation and target URI pair; the no-argument constructor lets JAXB create instances before
 * filling the fields.
 */
package com.fendenex.environet.evo.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link from a resource to a URI, such as its own.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Link {

    public enum Relationship {
        /**
         * Lower case, so the serialized relation name is "self".
         */
        self
    }

    private Relationship rel;
    private String href;

    public Link(Relationship rel, String href) {
        this.rel = rel;
        this.href = href;
    }
}
