/*
 * Kinds of components a view can hold, including charts, gauges and groups.
 */
package com.fendenex.environet.evo.views.svc;

public enum ViewComponentType {
    AREA,
    BAR,
    BOUND_AREA,
    BOUND_LABEL,
    GAUGE,
    GROUP,
    HALF_GAUGE,
    HEATMAP,
    HEATMAP_AREA,
    IMAGE,
    IP_CAMERA,
    LABEL,
    TIME_SERIES,
}
