package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the group of query extension filter parameters to use for a service
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface QueryExtensionGroup {
    // EVO is the only group defined.
    public static enum Group {EVO};

    // Runtime retention makes the group readable by reflection on fields and types.
    Group value();
}
