/*
 * Axis options used for HighchartsDto's xAxis and yAxis, with nested label options. Null fields
 * fall back to the chart's defaults, and plot bands accumulate through addPlotBand.
 */
package com.fendenex.environet.evo.charts.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * An x or y axis of the chart export. Null options are left to the chart's defaults.
 */
@Data
public class ChartAxisDto {
    private TitleDto title;

    /**
     * Axis type, e.g. "datetime"; null for a linear axis.
     */
    private String type;

    private List<String> categories;
    private Double min;
    private Double max;
    private Boolean startOnTick;
    private Boolean endOnTick;
    private Boolean showLastLabel;
    private AxisLabelsDto labels;

    /**
     * Minor and major tick options are passed through as given; colors, positions and intervals
     * are plain strings.
     */
    private String minorTickInterval;
    private Integer minorTickWidth;
    private Integer minorTickLength;
    private String minorTickPosition;
    private String minorTickColor;

    private Integer tickPixelInterval;
    private Integer tickWidth;
    private String tickPosition;
    private Integer tickLength;
    private String tickColor;

    /**
     * Stays null until the first addPlotBand call, so axes without bands carry no list.
     */
    private List<PlotBandDto> plotBands;

    /**
     * Appends a plot band, creating the list on first use.
     */
    public void addPlotBand(PlotBandDto plotBandDto) {
        if (plotBands == null) {
            plotBands = new ArrayList<>();
        }
        plotBands.add(plotBandDto);
    }

    /**
     * The labels of an axis.
     */
    @Data
    public static class AxisLabelsDto {
        /**
         * The rotation is kept as text, such as "-45"; step shows every n-th label.
         */
        private String rotation;
        private Integer step;

        /**
         * Labels are rendered as HTML when true.
         */
        private Boolean useHTML;
    }
}
