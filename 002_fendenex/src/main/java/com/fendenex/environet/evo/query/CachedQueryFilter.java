package com.fendenex.environet.evo.query;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Class for storing wrapper for cached filter jaxrs entity in thread-safe sequence id generator map.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class CachedQueryFilter {
    private long id;
    private String filterString;
    /**
     * Both values are in milliseconds: created is an epoch time and keepAlive a duration, and the
     * service sets both.
     */
    private Long keepAlive;
    private Long created;
}
