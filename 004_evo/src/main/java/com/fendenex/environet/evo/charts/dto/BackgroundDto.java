/*
 * Holds one gauge pane background band for PaneDto, built through its all-arguments constructor
 * from a class name and two radii.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One background band of a gauge pane, styled by its CSS class.
 */
@Data
@AllArgsConstructor
public class BackgroundDto {
    private String className;

    /**
     * Radii as percentages of the pane, e.g. "105%"; null leaves the default.
     */
    private String outerRadius;
    private String innerRadius;
}
