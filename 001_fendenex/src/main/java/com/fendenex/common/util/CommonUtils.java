package com.fendenex.common.util;

/**
 * A collection of utility functions.
 */

public class CommonUtils {
    /**
     * Null-safe equals() for objects.
     *
     * @param o1    - first of two objects who's equality is to be compared
     * @param o2    - second of two objects who's equality is to be compared
     * @return true if both objects are null, they both are not null and have the same contents as defined by
     * equals(). Returns false in all other cases.
     */
    static public boolean areEqual(final Object o1, final Object o2) {
        if((o1 == null) && (o2 == null)) {
            return true;
        }

        if((o1 == null) && (o2 != null)) {
            return false;
        }

        // Only reached with o1 non-null, so the result is whatever o1.equals(o2) returns,
        // including when o2 is null.
        return o1.equals(o2);
    }
}
