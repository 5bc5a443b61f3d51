/*
 * The principal of a logged-in user. The name and password are fixed at construction, while the
 * station session id and user record are filled in later through the Lombok setters.
 */
package com.fendenex.environet.evo.security;

import com.fendenex.environet.evo.system.jaxrs.dto.UserDto;

import java.security.Principal;

import lombok.Getter;
import lombok.Setter;

/**
 * The logged in user: the name and password given at login, the station session opened with them
 * and the station's record of the user.
 */
@Getter
@Setter
public class UserPrincipal implements Principal {

    private final String name;

    private final String password;

    private String niagaraSessionId;

    private UserDto niagaraUser;

    public UserPrincipal(String name, String password) {
        this.name = name;
        this.password = password;
    }

}
