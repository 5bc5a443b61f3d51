/*
 * Names the first through fifth week of a month, plus LAST.
 */
package com.fendenex.common.datetime;

public enum WeekOfMonth {
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    FIFTH,
    LAST;
}
