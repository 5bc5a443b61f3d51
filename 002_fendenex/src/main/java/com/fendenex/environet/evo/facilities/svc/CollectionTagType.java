/*
 * Lists eight collection tag kinds: one KPI plus rack and tenant measures.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum CollectionTagType {
    KPI,
    RACK_CIRCUIT_TOTAL,
    RACK_CIRCUIT_FEED_TOTAL,
    RACK_TEMP,
    RACK_CAPACITY,
    RACK_SPACE,
    RACK_POWER,
    TENANT_POWER,
}
