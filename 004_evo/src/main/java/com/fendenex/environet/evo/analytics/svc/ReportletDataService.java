/*
 * Turns a reportlet definition into chart-ready content. getReportletData answers the text kinds
 * and the empty kinds directly. For the other kinds it runs each data definition as a data set
 * query through DataSetService and passes the combined results to aggregate. aggregate builds one
 * ordered list of distinct entry labels that all chart kinds share, and fills categories and
 * series for the chosen kind. Static helpers turn missing entries, missing values and unparsable
 * numbers or timestamps into null, so such data is skipped instead of failing the reportlet.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto.DataPoint;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto.Series;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.QueryBuilder;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Computes a reportlet's content from its data definitions. Each data definition is a data set
 * query (its category, $filter and entries); the data sets of all definitions are taken together,
 * in order, and each entry stands for its last value (its only value for the timeframe NOW).
 * <ul>
 * <li>TABLE: a row (series) per data set, named by the data set, and a column (category) per entry
 * label; a point's name is the entry's text and its x the column.</li>
 * <li>BAR_CHART, PIE_CHART, GAUGE: a series per entry label and a category per data set; a point
 * per data set whose entry is a number, its x the data set's category.</li>
 * <li>TIME_SERIES: a series per data set and entry ("data set - entry") with every value, x being
 * its time in epoch milliseconds.</li>
 * <li>SCATTER_PLOT: one series ("first entry - second entry") with a point per data set, x and y
 * being its first two entries; data sets without both numbers are listed as ignored.</li>
 * <li>SIMPLE_VALUE: the first entry of the first data set as text.</li>
 * <li>USER_TEXT, QUICK_LABEL: the reportlet's text, or the report's title when it has none.</li>
 * </ul>
 * The range holds the first limits found among the entries: the alarm limits as the error bounds,
 * the warning limits as the warning bounds.
 */
@Service
public class ReportletDataService {

    /**
     * Parameter name for the definition's entry selection, passed to DataSetQueryBuilder next to
     * QueryBuilder.FILTER.
     */
    private static final String ENTRIES = "entries";

    /**
     * The only injected dependency; the service keeps no per-request state.
     */
    private final DataSetService dataSetService;

    /**
     * With no report title, an empty USER_TEXT or QUICK_LABEL reportlet gets null as its text.
     */
    public ReportletDataDto getReportletData(ReportletDto reportletDto) {
        return getReportletData(reportletDto, null);
    }

    public ReportletDataDto getReportletData(ReportletDto reportletDto, String reportTitle) {
        // A null lookup result is handled below and yields empty content.
        ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
        // Lists start empty so that callers of the early returns get non-null categories, series
        // and ignored lists.
        ReportletDataDto data = new ReportletDataDto();
        data.setCategories(new ArrayList<>());
        data.setSeries(new ArrayList<>());
        data.setIgnoredDataSets(new ArrayList<>());
        // Text kinds need no query, so they return before any data set is fetched.
        if (chartType == ReportletChartType.USER_TEXT || chartType == ReportletChartType.QUICK_LABEL) {
            String text = reportletDto.getUserData();
            // Blank text such as "  " falls back to the report title, which may itself be null.
            data.setStringData(text == null || text.trim().isEmpty() ? reportTitle : text);
            return data;
        }
        // USER_IMAGE and unknown types return the empty lists, with no range and no string data.
        if (chartType == null || chartType == ReportletChartType.USER_IMAGE) {
            return data;
        }
        // aggregate builds a new DTO, so the lists created above are not used on this path.
        return aggregate(chartType, getDataSets(reportletDto));
    }

    /**
     * The reportlet's content of the given type from the data sets.
     */
    static ReportletDataDto aggregate(ReportletChartType chartType, List<DataSetDto> dataSets) {
        // The same empty-list setup means every kind returns non-null lists, including
        // SIMPLE_VALUE and a SCATTER_PLOT with fewer than two labels.
        ReportletDataDto data = new ReportletDataDto();
        data.setCategories(new ArrayList<>());
        data.setSeries(new ArrayList<>());
        data.setIgnoredDataSets(new ArrayList<>());
        // The range is computed for every kind, including TABLE and TIME_SERIES.
        data.setRange(getRange(dataSets));
        // Distinct labels are kept in first-seen order across all data sets. For example, sets
        // with entries [T, H] and [H, P] give [T, H, P]. These indexes are the TABLE columns and
        // the SCATTER_PLOT axes.
        List<String> labels = new ArrayList<>();
        for (DataSetDto dataSet : dataSets) {
            for (DataSetDto.Entry entry : entries(dataSet)) {
                if (!labels.contains(entry.getLabel())) {
                    labels.add(entry.getLabel());
                }
            }
        }
        switch (chartType) {
            case TABLE:
                data.getCategories().addAll(labels);
                for (DataSetDto dataSet : dataSets) {
                    Series row = series(dataSet.getDisplayName());
                    for (DataSetDto.Entry entry : entries(dataSet)) {
                        String text = lastValue(entry);
                        // x is the label's column index. With labels [T, H, P], a set holding only
                        // H and P gets points at x 1 and 2, so a row can be shorter than the
                        // categories. y is null when the text is not a number.
                        row.getData().add(point(text, labels.indexOf(entry.getLabel()), toNumber(text)));
                    }
                    data.getSeries().add(row);
                }
                break;
            case BAR_CHART:
            case PIE_CHART:
            case GAUGE:
                // Categories are the data set names in order, so x = i below indexes them.
                for (DataSetDto dataSet : dataSets) {
                    data.getCategories().add(dataSet.getDisplayName());
                }
                for (String label : labels) {
                    Series series = series(label);
                    for (int i = 0; i < dataSets.size(); i++) {
                        // findEntry, lastValue and toNumber all pass null on, so a missing label
                        // or a non-numeric value only drops that data set's point. A label
                        // repeated within one set counts only its first entry.
                        Double y = toNumber(lastValue(findEntry(dataSets.get(i), label)));
                        if (y != null) {
                            series.getData().add(point(dataSets.get(i).getDisplayName(), i, y));
                        }
                    }
                    data.getSeries().add(series);
                }
                break;
            case TIME_SERIES:
                for (DataSetDto dataSet : dataSets) {
                    for (DataSetDto.Entry entry : entries(dataSet)) {
                        // Each entry becomes its own series, even if it gets no points; the same
                        // label in two data sets gives two series.
                        Series series = series(dataSet.getDisplayName() + " - " + entry.getLabel());
                        if (entry.getValues() != null) {
                            for (DataSetDto.Entry.Value value : entry.getValues()) {
                                Long time = toTime(value.getTimestamp());
                                Double y = toNumber(value.getValue());
                                // Values are dropped unless Instant.parse accepts the timestamp
                                // and Double.valueOf accepts the value.
                                if (time != null && y != null) {
                                    series.getData().add(point(null, time, y));
                                }
                            }
                        }
                        data.getSeries().add(series);
                    }
                }
                break;
            case SCATTER_PLOT:
                // With fewer than two labels there is no series, and no data set is listed as
                // ignored.
                if (labels.size() >= 2) {
                    Series series = series(labels.get(0) + " - " + labels.get(1));
                    for (DataSetDto dataSet : dataSets) {
                        // The axes are the first two labels across all data sets, not per data
                        // set. A data set whose own entries use other labels gets null here and is
                        // ignored.
                        Double x = toNumber(lastValue(findEntry(dataSet, labels.get(0))));
                        Double y = toNumber(lastValue(findEntry(dataSet, labels.get(1))));
                        if (x != null && y != null) {
                            series.getData().add(point(dataSet.getDisplayName(), x, y));
                        } else {
                            // Records each data set whose x or y is missing or not numeric, for
                            // example when its second entry is text.
                            data.getIgnoredDataSets().add(dataSet.getDisplayName());
                        }
                    }
                    data.getSeries().add(series);
                }
                break;
            case SIMPLE_VALUE:
                // Uses only the first entry of the first data set, as raw text that need not be
                // numeric. stringData stays null when there is no such entry or it has no values.
                if (!dataSets.isEmpty() && !entries(dataSets.get(0)).isEmpty()) {
                    data.setStringData(lastValue(entries(dataSets.get(0)).get(0)));
                }
                break;
            default:
        }
        return data;
    }

    /**
     * Runs one query per data definition and appends the results in definition order; that order
     * fixes the order of categories and series in aggregate.
     */
    private List<DataSetDto> getDataSets(ReportletDto reportletDto) {
        List<DataSetDto> dataSets = new ArrayList<>();
        if (reportletDto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // Only parameters the definition actually has are put in the map; absent ones are
                // left out rather than set to null.
                Map<String, String> parameters = new HashMap<>();
                if (dataDefinition.getFilter() != null) {
                    parameters.put(QueryBuilder.FILTER, dataDefinition.getFilter());
                }
                if (dataDefinition.getEntries() != null) {
                    parameters.put(ENTRIES, dataDefinition.getEntries());
                }
                // The definition's category selects which kind of data set the query covers.
                DataSetQuery dataSetQuery = DataSetQueryBuilder.buildFromRequestParameters(parameters, dataDefinition.getCategory());
                dataSets.addAll(dataSetService.getDataSets(dataSetQuery).getResults());
            }
        }
        return dataSets;
    }

    private static ReportletDataDto.Range getRange(List<DataSetDto> dataSets) {
        ReportletDataDto.Range range = new ReportletDataDto.Range();
        for (DataSetDto dataSet : dataSets) {
            for (DataSetDto.Entry entry : entries(dataSet)) {
                // The range takes the limits of the first entry that has at least one numeric
                // limit, even if that entry lacks some bounds. An entry whose limits are all null
                // or unparsable leaves the range empty, so the next entry is tried.
                if (range.getErrorLow() == null && range.getErrorHigh() == null
                        && range.getWarnLow() == null && range.getWarnHigh() == null) {
                    range.setErrorLow(toNumber(entry.getAlarmLowLimit()));
                    range.setErrorHigh(toNumber(entry.getAlarmHighLimit()));
                    range.setWarnLow(toNumber(entry.getWarnLowLimit()));
                    range.setWarnHigh(toNumber(entry.getWarnHighLimit()));
                }
            }
        }
        return range;
    }

    private static List<DataSetDto.Entry> entries(DataSetDto dataSet) {
        // A null entry list counts as empty, so callers can iterate without checks.
        return dataSet.getEntries() != null ? dataSet.getEntries() : new ArrayList<>();
    }

    private static DataSetDto.Entry findEntry(DataSetDto dataSet, String label) {
        for (DataSetDto.Entry entry : entries(dataSet)) {
            // Labels match exactly and case-sensitively; the first match wins.
            if (entry.getLabel().equals(label)) {
                return entry;
            }
        }
        return null;
    }

    private static String lastValue(DataSetDto.Entry entry) {
        if (entry == null || entry.getValues() == null || entry.getValues().isEmpty()) {
            return null;
        }
        // The last element of the list is the value used; for the timeframe NOW it is the only
        // one.
        return entry.getValues().get(entry.getValues().size() - 1).getValue();
    }

    private static Series series(String name) {
        Series series = new Series();
        series.setName(name);
        series.setData(new ArrayList<>());
        return series;
    }

    /**
     * x is a primitive double, so column indexes and TIME_SERIES epoch milliseconds widen into it.
     * A value near 1.7e12 ms is below 2^53, so it stays exact. y stays nullable for TABLE cells
     * holding text.
     */
    private static DataPoint point(String name, double x, Double y) {
        DataPoint point = new DataPoint();
        point.setName(name);
        point.setX(x);
        point.setY(y);
        return point;
    }

    private static Double toNumber(String text) {
        try {
            // Text is trimmed first, so " 21.5 " gives 21.5, while "on" or "" gives null.
            // Double.valueOf also accepts "NaN" and "Infinity".
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long toTime(String timestamp) {
        try {
            // Gives milliseconds since the epoch, or null for a null or unparsable timestamp.
            return timestamp == null ? null : Instant.parse(timestamp).toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Spring injects the data set service through this constructor.
     */
    public ReportletDataService(DataSetService dataSetService) {
        this.dataSetService = dataSetService;
    }
}
