/*
 * Lists the nine states a component status can take, NORMAL through ALARM.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum ComponentStatus {

    NORMAL,
    UNKNOWN,
    DISABLED,
    MAINTENANCE,
    DOWN,
    FAULT,
    INFO,
    WARNING,
    ALARM,

}
