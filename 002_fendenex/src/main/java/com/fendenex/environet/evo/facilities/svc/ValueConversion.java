package com.fendenex.environet.evo.facilities.svc;

/**
 * Three value-conversion constants with no fields or methods.
 */
public enum ValueConversion {
    DEFAULT,
    LINEAR,
    REVERSE_POLARITY
}
