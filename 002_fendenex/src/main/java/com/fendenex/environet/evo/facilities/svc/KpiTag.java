package com.fendenex.environet.evo.facilities.svc;

/**
 * Three KPI tag constants with no fields or methods.
 */
public enum KpiTag {
    KPI1,
    KPI2,
    KPI3
}
