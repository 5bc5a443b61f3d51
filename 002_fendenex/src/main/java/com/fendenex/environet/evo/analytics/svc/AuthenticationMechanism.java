/*
 * Maps authentication mechanism constants to and from their string tags. lookup returns the first
 * constant whose tag exactly equals the given string, and returns SIMPLE for unknown or null tags.
 */
package com.fendenex.environet.evo.analytics.svc;

import java.util.Arrays;

public enum AuthenticationMechanism {
    SIMPLE("simple"),
    CRAM_MD_5("cramMd5"),
    DIGEST_MD_5("digestMd5");

    private final String tag;

    AuthenticationMechanism(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return this.tag;
    }

    public static AuthenticationMechanism lookup(String tag) {
        return Arrays.stream(values())
                .filter(value -> value.tag().equals(tag))
                .findFirst()
                .orElse(SIMPLE);
    }
}
