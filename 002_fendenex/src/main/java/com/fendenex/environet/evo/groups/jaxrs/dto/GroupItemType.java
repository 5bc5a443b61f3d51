/*
 * Enumerates four item kinds: groups, devices, racks and tenants.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

public enum GroupItemType {
    GROUP,
    DEVICE,
    RACK,
    TENANT
}
