package com.fendenex.environet.evo;

import com.fendenex.environet.evo.security.UserPrincipal;

public class EvoContext {

    public static final String SYSTEM_USER = "System";

    // Default "system user" used when there is no authenticated user present.
    private UserPrincipal userPrincipal = new UserPrincipal(SYSTEM_USER, "");

    /**
     * Returns the user principal. SYSTEM_USER is the default.
     */
    public UserPrincipal getUserPrincipal() {
        return userPrincipal;
    }

    /**
     * The value is stored as given, so passing null makes getUserPrincipal return null instead of
     * the system user.
     */
    public void setUserPrincipal(UserPrincipal userPrincipal) {
        this.userPrincipal = userPrincipal;
    }
}
