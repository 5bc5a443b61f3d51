/*
 * Turns a reportlet definition and its data into a Highcharts chart configuration object.
 * convertToHighchart picks a builder from the reportlet's chart type and then stamps the requested
 * width and height onto the chart. Every builder starts from basicChart, which sets the title, the
 * Highcharts type string and the series. Each builder then adds its own axes, pane or plot
 * options. Bar, scatter and time-series charts share configureYAxis for the value axis. The gauge
 * builds its own axis with coloured warning and error bands.
 */
package com.fendenex.environet.evo.charts.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.charts.dto.BackgroundDto;
import com.fendenex.environet.evo.charts.dto.ChartAxisDto;
import com.fendenex.environet.evo.charts.dto.ChartDto;
import com.fendenex.environet.evo.charts.dto.DataLabelsDto;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;
import com.fendenex.environet.evo.charts.dto.PaneDto;
import com.fendenex.environet.evo.charts.dto.PlotBandDto;
import com.fendenex.environet.evo.charts.dto.PlotOptionsDto;
import com.fendenex.environet.evo.charts.dto.TitleDto;

import org.springframework.stereotype.Service;

@Service
public class HighchartsService {

    /**
     * Returns null when the reportlet's chart type matches none of the five cases. In that case
     * the width and height are not applied. Switching on a null enum throws NullPointerException,
     * so the lookup must resolve to a constant.
     */
    public HighchartsDto convertToHighchart(ReportletDto reportlet, ReportletDataDto data, Integer width, Integer height){

        HighchartsDto highchart = null;

        ReportletChartType chartType = CommonUtils.enumLookup(reportlet.getChartType(), ReportletChartType.class);
        switch(chartType){

            case BAR_CHART:
                highchart = setBarChartOptions(reportlet, data);
                break;
            case GAUGE:
                highchart = setGaugeOptions(reportlet, data);
                break;
            case PIE_CHART:
                highchart = setPieChartOptions(reportlet, data);
                break;
            case SCATTER_PLOT:
                highchart = setScatterOptions(reportlet, data);
                break;
            case TIME_SERIES:
                highchart = setTimeSeriesOptions(reportlet, data);
                break;
            default:
        }

        // Every builder goes through basicChart, which always sets a ChartDto. So a non-null
        // result here always has a chart to size.
        if (highchart != null) {
            highchart.getChart().setWidth(width);
            highchart.getChart().setHeight(height);
        }

        return highchart;
    }

    /**
     * Shared starting point for every chart type. The chartType string is the Highcharts series
     * type, for example "pie", "column", "gauge", "scatter" or "spline".
     */
    private HighchartsDto basicChart(ReportletDto reportlet, ReportletDataDto data, String chartType){

        HighchartsDto highchart = new HighchartsDto();

        TitleDto title = new TitleDto();
        title.setText(reportlet.getTitle());
        highchart.setTitle(title);

        ChartDto chart = new ChartDto();
        chart.setType(chartType);
        highchart.setChart(chart);

        highchart.setSeries(data.getSeries());
        return highchart;
    }

    private HighchartsDto setPieChartOptions(ReportletDto reportlet, ReportletDataDto data){

        HighchartsDto highchart =  basicChart(reportlet, data, "pie");

        DataLabelsDto labels = new DataLabelsDto();
        labels.setEnabled(true);
        // Shows each slice's value followed by its share to one decimal place, so a value of 30
        // out of a total of 120 reads "30 (25.0%)".
        labels.setFormat("{point.y} ({point.percentage:.1f}%)");
        PlotOptionsDto.PieOptions config = new PlotOptionsDto.PieOptions();
        config.setDataLabels(labels);
        config.setShowInLegend(true);

        PlotOptionsDto options = new PlotOptionsDto();
        options.setPie(config);
        highchart.setPlotOptions(options);

        return highchart;
    }

    private HighchartsDto setBarChartOptions(ReportletDto reportlet, ReportletDataDto data){

        // Highcharts "column" draws vertical bars, with the data categories along the x axis.
        HighchartsDto highchart =  basicChart(reportlet, data, "column");

        ChartAxisDto yAxis = configureYAxis(reportlet, data);
        highchart.setYAxis(yAxis);

        ChartAxisDto xAxis = new ChartAxisDto();
        xAxis.setCategories(data.getCategories());
        highchart.setXAxis(xAxis);

        ChartAxisDto.AxisLabelsDto xAxisLabels = new ChartAxisDto.AxisLabelsDto();
        // Lets category names that contain HTML markup render as markup on the x axis instead of
        // as literal text.
        xAxisLabels.setUseHTML(true);
        xAxis.setLabels(xAxisLabels);

        DataLabelsDto labels = new DataLabelsDto();
        labels.setEnabled(true);
        PlotOptionsDto.ColumnOptions config = new PlotOptionsDto.ColumnOptions();
        config.setDataLabels(labels);

        PlotOptionsDto options = new PlotOptionsDto();
        options.setColumn(config);
        highchart.setPlotOptions(options);

        return highchart;
    }

    private HighchartsDto setGaugeOptions(ReportletDto reportletDto, ReportletDataDto data){

        // Unlike configureYAxis, this builder reads data.getRange() without a null check, so a
        // gauge needs a non-null range.
        HighchartsDto highchart = basicChart(reportletDto, data, "gauge");

        ChartDto chart = highchart.getChart();
        chart.setPlotBorderWidth(0);
        chart.setPlotShadow(false);

        PaneDto pane = new PaneDto();
        // Sweeps the dial through 300 degrees, from -150 to 150, leaving a gap at the bottom.
        pane.setStartAngle(-150);
        pane.setEndAngle(150);
        pane.addBackground(new BackgroundDto("outer-pane", "115%", null));
        pane.addBackground(new BackgroundDto("middle-pane", "112%", null));
        pane.addBackground(new BackgroundDto("inner-pane", "105%", "103%"));
        highchart.setPane(pane);

        ChartAxisDto yAxis = new ChartAxisDto();

        ReportletDataDto.Range chartRange = data.getRange();
        // A missing range minimum or maximum falls back to 0 or 100 for the axis scale.
        Double rangeMinimum = (chartRange.getMinRange() == null) ? 0d : chartRange.getMinRange().doubleValue();
        Double rangeMaximum = (chartRange.getMaxRange() == null) ? 100d : chartRange.getMaxRange().doubleValue();
        yAxis.setMin(rangeMinimum);
        yAxis.setMax(rangeMaximum);

        yAxis.setMinorTickInterval("auto");
        yAxis.setMinorTickWidth(1);
        yAxis.setMinorTickLength(10);
        yAxis.setMinorTickPosition("inside");
        yAxis.setMinorTickColor("#666");

        yAxis.setTickPixelInterval(30);
        yAxis.setTickWidth(2);
        yAxis.setTickPosition("inside");
        yAxis.setTickLength(10);
        yAxis.setTickColor("#666");

        // A missing warning or error low falls back to 0, and a missing high falls back to the
        // axis maximum. The matching band then shrinks to nothing at that end.
        Double warningMinimum = (chartRange.getWarnLow() == null) ? 0d : chartRange.getWarnLow().doubleValue();
        Double warningMaximum = (chartRange.getWarnHigh() == null) ? rangeMaximum : chartRange.getWarnHigh();
        Double errorMinimum = (chartRange.getErrorLow() == null) ? 0d : chartRange.getErrorLow().doubleValue();
        Double errorMaximum = (chartRange.getErrorHigh() == null) ? rangeMaximum : chartRange.getErrorHigh();

        // Green spans the whole range and the other bands sit on top of it. Example with a range
        // of 0–100, warnings at 20/80 and errors at 10/90: green 0–100, yellow 0–20 and 80–100,
        // red 0–10 and 90–100. The Math.max and Math.min calls keep each inner edge inside the
        // axis range. The outer edges pass the range's own min and max as given, which may be
        // null.
        yAxis.addPlotBand(new PlotBandDto(chartRange.getMinRange(), chartRange.getMaxRange(), "green-band"));
        yAxis.addPlotBand(new PlotBandDto(chartRange.getMinRange(), Math.max(rangeMinimum, warningMinimum), "yellow-band"));
        yAxis.addPlotBand(new PlotBandDto(Math.min(rangeMaximum, warningMaximum), chartRange.getMaxRange(), "yellow-band"));
        yAxis.addPlotBand(new PlotBandDto(chartRange.getMinRange(), Math.max(rangeMinimum, errorMinimum), "red-band"));
        yAxis.addPlotBand(new PlotBandDto(Math.min(rangeMaximum, errorMaximum), chartRange.getMaxRange(), "red-band"));

        ChartAxisDto.AxisLabelsDto labels = new ChartAxisDto.AxisLabelsDto();
        labels.setRotation("auto");
        // With step 2, only every second tick gets a label, which keeps the small dial readable.
        labels.setStep(2);
        yAxis.setLabels(labels);

        highchart.setYAxis(yAxis);
        return highchart;
    }

    private HighchartsDto setScatterOptions(ReportletDto reportlet, ReportletDataDto data){
        HighchartsDto highchartsDto = basicChart(reportlet, data, "scatter");

        ChartAxisDto xAxis = new ChartAxisDto();
        // Starting and ending on a tick widens the x axis out to whole tick values, so the
        // outermost points do not sit on the plot edge.
        xAxis.setStartOnTick(true);
        xAxis.setEndOnTick(true);
        xAxis.setShowLastLabel(true);
        TitleDto xAxisTitle = new TitleDto();
        xAxisTitle.setText(reportlet.getXAxisLabel());
        xAxis.setTitle(xAxisTitle);

        highchartsDto.setXAxis(xAxis);

        ChartAxisDto yAxis = configureYAxis(reportlet, data);
        highchartsDto.setYAxis(yAxis);

        return highchartsDto;
    }

    private HighchartsDto setTimeSeriesOptions(ReportletDto reportlet, ReportletDataDto data){
        // A "spline" series draws smoothed lines. The "datetime" x axis treats x values as
        // timestamps in milliseconds and labels them as dates.
        HighchartsDto highchart = basicChart(reportlet, data, "spline");

        ChartAxisDto xAxis = new ChartAxisDto();
        xAxis.setType("datetime");
        highchart.setXAxis(xAxis);

        ChartAxisDto yAxis = configureYAxis(reportlet, data);
        highchart.setYAxis(yAxis);

        return highchart;
    }

    /**
     * Shared by bar, scatter and time-series charts. It always sets the title from the reportlet's
     * first y-axis label. It fixes min and max only when both are present and differ. Otherwise,
     * including a null range or a zero-width span such as 5–5, it leaves the bounds unset so
     * Highcharts scales the axis from the data.
     */
    private ChartAxisDto configureYAxis(ReportletDto reportlet, ReportletDataDto data){
        ChartAxisDto yAxis = new ChartAxisDto();
        TitleDto yAxisTitle = new TitleDto();
        yAxisTitle.setText(reportlet.getYAxis1Label());
        yAxis.setTitle(yAxisTitle);

        ReportletDataDto.Range range = data.getRange();
        if (range != null
                && range.getMaxRange() != null
                && range.getMinRange() != null
                && !range.getMaxRange().equals(range.getMinRange())){
            yAxis.setMin(range.getMinRange());
            yAxis.setMax(range.getMaxRange());
        }
        return yAxis;
    }


}
