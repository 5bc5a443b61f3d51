/*
 * Top-level export options that combine the chart, title, axes, gauge pane and plot options with
 * the series computed by ReportletDataService.
 */
package com.fendenex.environet.evo.charts.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;

import java.util.List;

import lombok.Data;

/**
 * The options of one chart for the chart export server. Field names are the export options'
 * names.
 */
@Data
public class HighchartsDto {
    private ChartDto chart;
    private TitleDto title;
    private ChartAxisDto xAxis;
    private ChartAxisDto yAxis;
    private PaneDto pane;
    private PlotOptionsDto plotOptions;
    /**
     * Reuses reportlet series as they are, without conversion.
     */
    private List<ReportletDataDto.Series> series;
}
