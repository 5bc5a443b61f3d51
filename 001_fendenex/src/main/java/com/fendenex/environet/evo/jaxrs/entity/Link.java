package com.fendenex.environet.evo.jaxrs.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link from a resource to a URI, such as its own.
 */
@Data
@NoArgsConstructor
@XmlAccessorType(XmlAccessType.FIELD)
public class Link {

    /**
     * Its XML type has a name of its own, as the DTOs' LinkDto.Relationship is "relationship" and
     * both meet in the XML binding of the jobs of a batch.
     */
    @XmlType(name = "linkRelationship")
    public enum Relationship {
        self
    }

    private Relationship rel;
    private String href;

    public Link(Relationship rel, String href) {
        this.rel = rel;
        this.href = href;
    }
}
