/*
 * Chart-level options placed in HighchartsDto.chart; the wrapper types let unset options stay
 * null.
 */
package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * The "chart" options of the chart export: the series type and the size in pixels. Null options
 * are left to the chart's defaults.
 */
@Data
public class ChartDto {
    private String type;
    private Integer width;
    private Integer height;
    private Integer plotBorderWidth;
    private Boolean plotShadow;
}
