/*
 * Groups column and pie options for HighchartsDto.plotOptions. Both nest the shared DataLabelsDto,
 * and only pie adds legend display.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * Per-series-type options of the chart export.
 */
@Data
public class PlotOptionsDto {
    private ColumnOptions column;
    private PieOptions pie;

    /**
     * Options of column series.
     */
    @Data
    public static class ColumnOptions {
        private DataLabelsDto dataLabels;
    }

    /**
     * Options of pie series.
     */
    @Data
    public static class PieOptions {
        private DataLabelsDto dataLabels;
        /**
         * Null leaves legend display to the chart's default.
         */
        private Boolean showInLegend;
    }
}
