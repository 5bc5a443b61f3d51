/*
 * Maps LDAP server types to and from their configuration type names. lookup returns the first
 * constant whose name exactly equals the given string, and returns ACTIVE_DIRECTORY for unknown or
 * null names.
 */
package com.fendenex.environet.evo.analytics.svc;

import java.util.Arrays;

public enum LdapType {
    ACTIVE_DIRECTORY("ActiveDirectoryConfig"),
    LDAP_V2("LdapV2Config"),
    LDAP_V3("LdapV3Config");

    private final String typeName;

    LdapType(String typeName) {
        this.typeName = typeName;
    }

    public String typeName() {
        return typeName;
    }

    public static LdapType lookup(String typeName) {
        return Arrays.stream(values())
                .filter(value -> value.typeName().equals(typeName))
                .findFirst()
                .orElse(ACTIVE_DIRECTORY);
    }
}
