/*
 * Data-label options shared by the column and pie plot options in PlotOptionsDto.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * Labels drawn on the data points of a series.
 */
@Data
public class DataLabelsDto {
    private Boolean enabled;

    /**
     * Label template, e.g. "{point.y}".
     */
    private String format;
}
