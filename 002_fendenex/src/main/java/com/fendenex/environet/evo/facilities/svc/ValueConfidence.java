package com.fendenex.environet.evo.facilities.svc;

/**
 * Four value-confidence constants with no fields or methods.
 */
public enum ValueConfidence
{
    METERED,
    CONSTANT,
    ESTIMATED,
    CALCULATED
}
