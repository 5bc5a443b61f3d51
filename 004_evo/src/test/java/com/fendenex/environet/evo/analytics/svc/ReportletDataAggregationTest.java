/*
 * Checks how ReportletDataService turns a list of data sets into categories and series, for each
 * chart type. The test calls the static aggregate method with fixed data built by the dataSet and
 * entry helpers. The last test goes through getReportletData on an instance instead. The shared
 * data has two data sets with the same two entries, one of which holds text instead of a number.
 */
package com.fendenex.environet.evo.analytics.svc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * How a reportlet's data sets become its series and categories, by kind of reportlet.
 */
class ReportletDataAggregationTest {

    /**
     * pdu has Temp 21.5 and Load 3. ups has Temp 23 and Load "n/a", the one value that does not
     * parse as a number.
     */
    private final List<DataSetDto> dataSets = List.of(
            dataSet("pdu", entry("Temp", "21.5"), entry("Load", "3")),
            dataSet("ups", entry("Temp", "23"), entry("Load", "n/a")));

    @Test
    void chartsHaveASeriesPerEntryAndAPointPerDataSetWithANumber() {
        // Bar chart: the data set names become the categories, and each entry label gets a series.
        // A point's x is its data set's index, so Temp has x 0 for pdu and 1 for ups.
        ReportletDataDto bar = ReportletDataService.aggregate(ReportletChartType.BAR_CHART, dataSets);
        assertEquals(List.of("pdu", "ups"), bar.getCategories());
        assertEquals("Temp", bar.getSeries().get(0).getName());
        assertEquals(List.of(0.0, 1.0), xs(bar.getSeries().get(0)));
        // "n/a" is no number: the load series has the pdu's point only
        assertEquals(List.of(0.0), xs(bar.getSeries().get(1)));
        // y is the parsed value, so "3" becomes 3.0.
        assertEquals(3.0, bar.getSeries().get(1).getData().get(0).getY());
    }

    @Test
    void tablesHaveARowPerDataSetAndAColumnPerEntry() {
        // Table: the axes are swapped. Entry labels become the categories and each data set gets a
        // series. A cell keeps its raw text as the point name, and x is the column index, so ups'
        // "n/a" sits at x 1.0.
        ReportletDataDto table = ReportletDataService.aggregate(ReportletChartType.TABLE, dataSets);
        assertEquals(List.of("Temp", "Load"), table.getCategories());
        assertEquals("ups", table.getSeries().get(1).getName());
        assertEquals("n/a", table.getSeries().get(1).getData().get(1).getName());
        assertEquals(1.0, table.getSeries().get(1).getData().get(1).getX());
    }

    @Test
    void scatterPlotsPairTheFirstTwoEntriesAndListDataSetsWithoutBoth() {
        // Scatter plot: the series is named after the first two entry labels joined by " - ". Only
        // pdu has numbers for both, so there is one point, and ups goes to the ignored list.
        ReportletDataDto scatter = ReportletDataService.aggregate(ReportletChartType.SCATTER_PLOT, dataSets);
        assertEquals("Temp - Load", scatter.getSeries().get(0).getName());
        assertEquals(1, scatter.getSeries().get(0).getData().size());
        assertEquals(List.of("ups"), scatter.getIgnoredDataSets());
    }

    @Test
    void timeSeriesTakeEveryValueAtItsTime() {
        // Temp gets two values: "19" inserted first at 1 s, then the original "20" given 2 s. Time
        // series use epoch milliseconds as x, so the points are at 1000 and 2000.
        DataSetDto.Entry temp = entry("Temp", "20");
        temp.getValues().add(0, new DataSetDto.Entry.Value("19", "1970-01-01T00:00:01Z"));
        temp.getValues().get(1).setTimestamp("1970-01-01T00:00:02Z");
        ReportletDataDto series = ReportletDataService.aggregate(ReportletChartType.TIME_SERIES, List.of(dataSet("pdu", temp)));
        assertEquals("pdu - Temp", series.getSeries().get(0).getName());
        assertEquals(List.of(1000.0, 2000.0), xs(series.getSeries().get(0)));
    }

    @Test
    void simpleValuesAndTheirRangeComeFromTheFirstEntry() {
        // Simple value: the text is the first entry's raw value. The alarm and warning high limits
        // become the range's error and warning highs, parsed to doubles.
        DataSetDto.Entry temp = entry("Temp", "31");
        temp.setAlarmHighLimit("30");
        temp.setWarnHighLimit("27");
        ReportletDataDto value = ReportletDataService.aggregate(ReportletChartType.SIMPLE_VALUE, List.of(dataSet("pdu", temp)));
        assertEquals("31", value.getStringData());
        assertEquals(30.0, value.getRange().getErrorHigh());
        assertEquals(27.0, value.getRange().getWarnHigh());
    }

    @Test
    void textWithoutContentShowsTheReportsTitle() {
        // "quick_label" is a text reportlet. The service is built with null, which the label path
        // never touches.
        ReportletDto label = new ReportletDto();
        label.setChartType("quick_label");
        ReportletDataService service = new ReportletDataService(null);
        // With no user data, the report title passed in is shown. Once user data is set, it is
        // shown instead.
        assertEquals("Weekly", service.getReportletData(label, "Weekly").getStringData());
        label.setUserData("Rack A");
        assertEquals("Rack A", service.getReportletData(label, "Weekly").getStringData());
    }

    /**
     * Collects the x of each point in series order.
     */
    private static List<Double> xs(ReportletDataDto.Series series) {
        List<Double> xs = new ArrayList<>();
        series.getData().forEach(point -> xs.add(point.getX()));
        return xs;
    }

    /**
     * The entries go into an ArrayList, so tests can still add to a data set's list.
     */
    private static DataSetDto dataSet(String name, DataSetDto.Entry... entries) {
        DataSetDto dataSet = new DataSetDto();
        dataSet.setDisplayName(name);
        dataSet.setEntries(new ArrayList<>(List.of(entries)));
        return dataSet;
    }

    /**
     * The value list is mutable and the value has no timestamp, so the time-series test can insert
     * a second value and set both times.
     */
    private static DataSetDto.Entry entry(String label, String value) {
        DataSetDto.Entry entry = new DataSetDto.Entry();
        entry.setLabel(label);
        entry.setValues(new ArrayList<>(List.of(new DataSetDto.Entry.Value(value))));
        return entry;
    }
}
