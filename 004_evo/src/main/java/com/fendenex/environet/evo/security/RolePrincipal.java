/*
 * A Principal that carries only a role name, fixed at construction and returned unchanged by
 * getName.
 */
package com.fendenex.environet.evo.security;

import java.security.Principal;

/**
 * A role of the logged in user; the container checks the web application's security role against
 * these names.
 */
public class RolePrincipal implements Principal {

    private final String name;

    public RolePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
