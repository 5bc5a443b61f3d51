/*
 * The constants are declared from least to most severe, so ordinal comparison follows severity.
 */
package com.fendenex.common;

/**
 * Kinds of alarm a station alarm record can be, from the least to the most severe.
 */
public enum AlarmType {
    INFO,
    WARNING,
    ALARM,
    DOWN;
}
