/*
 * Enumerates the reportlet kinds that ReportletDataService switches on to shape categories, series
 * and text.
 */
package com.fendenex.environet.evo.analytics.svc;

/**
 * The kinds of reportlet. ReportletDto.chartType holds a constant's name.
 */
public enum ReportletChartType {
    BAR_CHART,
    GAUGE,
    PIE_CHART,
    QUICK_LABEL,
    SCATTER_PLOT,
    SIMPLE_VALUE,
    TABLE,
    TIME_SERIES,
    USER_IMAGE,
    USER_TEXT
}
