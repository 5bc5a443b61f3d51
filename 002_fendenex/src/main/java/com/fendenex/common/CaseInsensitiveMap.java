/*
 * A TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so "Rack" and "RACK" are the same key.
 * Putting a value again under a key that differs only in case replaces the value but keeps the
 * first spelling of the key. Keys come out sorted without regard to case.
 */
package com.fendenex.common;

import java.util.TreeMap;

/**
 * A map from names to values in which names that differ only in case are the same key. Null names
 * are not allowed.
 */
public class CaseInsensitiveMap<K extends String, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
