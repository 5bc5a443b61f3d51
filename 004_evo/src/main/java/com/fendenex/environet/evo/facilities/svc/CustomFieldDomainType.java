package com.fendenex.environet.evo.facilities.svc;

/**
 * The various domain types that can support custom fields
 */
public enum CustomFieldDomainType {
    /**
     * Passed to the DAO to select domain records per type.
     */
    ASSET, RACK, TENANT,
}
