package com.fendenex.common;

/**
 * User permission levels.
 */
public enum UserPermission {
    /**
     * Declaration order fixes ordinal() and compareTo order of these levels.
     */
    READ_WRITE,
    READ_ACK,
    READ_ONLY;
}
