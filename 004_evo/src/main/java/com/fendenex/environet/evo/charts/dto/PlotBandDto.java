/*
 * Holds one axis band for ChartAxisDto.addPlotBand; from and to are nullable axis values.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A colored band of an axis between two values, styled by its CSS class.
 */
@Data
@AllArgsConstructor
public class PlotBandDto {
    private Double from;
    private Double to;
    private String className;
}
