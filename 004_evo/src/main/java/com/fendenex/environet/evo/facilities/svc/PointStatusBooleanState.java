package com.fendenex.environet.evo.facilities.svc;

/**
 * Used to store known states of Boolean, non-Numeric PointTemplateType points
 */
public enum PointStatusBooleanState {

    /**
     * Order fixes ordinal(); reordering changes any stored ordinal values.
     */
    ON,
    OFF,
    ALERT,
    NORMAL;
}
