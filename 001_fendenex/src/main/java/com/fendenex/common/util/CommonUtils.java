package com.fendenex.common.util;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A collection of utility functions.
 */

public class CommonUtils {
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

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

    /**
     * The constant of the enum whose name matches the value, ignoring case and surrounding blanks.
     * Null, blank or unknown values give null.
     */
    public static <E extends Enum<E>> E enumLookup(final String value, final Class<E> enumClass) {
        if (value != null) {
            for (E constant : enumClass.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(value.trim())) {
                    return constant;
                }
            }
        }
        return null;
    }

    /**
     * An OID without surrounding blanks and leading dots, so ".1.3.6.1" and "1.3.6.1" compare equal.
     * Null gives null.
     */
    public static String normalizeOid(final String oid) {
        if (oid == null) {
            return null;
        }
        String normalized = oid.trim();
        while (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * True for a UUID in its usual 8-4-4-4-12 hex digit form.
     */
    public static boolean isValidUUID(final String value) {
        return value != null && UUID_PATTERN.matcher(value).matches();
    }
}
