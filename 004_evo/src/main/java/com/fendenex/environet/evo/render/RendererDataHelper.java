/*
 * Prepares the data that report renderers lay out. sortReportletContainers keeps only the
 * containers of a report that hold a reportlet and puts them in page, then vertical, then
 * horizontal order. For a table, the public getTableContent fetches the reportlet's data through
 * the injected ReportletDataService and passes it, with the reportlet's userData, to the static
 * overload. That overload builds the whole grid without the service, so it can be called directly
 * with a data object. calculate gathers one column's y values across all series and applies a
 * DataSetQuery roll-up function chosen by name.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The data the renderers lay out: the order of a report's reportlets and the cells of a table.
 */
@Service
public class RendererDataHelper {

    private final ReportletDataService reportletDataService;

    /**
     * The report's containers that hold a reportlet, in reading order: by page, then from the top
     * down, then from left to right.
     */
    public List<ReportletContainerDto> sortReportletContainers(ReportDto reportDto) {
        // A new list is filled and sorted, so the report's own container list keeps its order; a
        // null container list gives an empty result.
        List<ReportletContainerDto> containers = new ArrayList<>();
        if (reportDto.getReportletContainers() != null) {
            for (ReportletContainerDto container : reportDto.getReportletContainers()) {
                if (container.getReportlet() != null) {
                    containers.add(container);
                }
            }
        }
        // List.sort is stable, so containers with the same page, y and x keep their original
        // relative order. For example, on page 1, (y 0, x 200) comes before (y 100, x 0).
        containers.sort(Comparator.comparingInt(ReportletContainerDto::getPageNumber)
                .thenComparingInt(ReportletContainerDto::getYLocation)
                .thenComparingInt(ReportletContainerDto::getXLocation));
        return containers;
    }

    /**
     * The table's cells, row 0 being the header: a blank corner, then the entry labels. Each
     * data set is a row, its name first. The reportlet's userData adds summary rows, one per
     * ';'-separated definition "label,function,entry label": the label, and in the entry's
     * column the function (AVERAGE, MIN, MAX, SUM or DELTA, as a data set query's roll-up
     * functions) of that column's numbers, blank when there are none.
     */
    public String[][] getTableContent(ReportletDto reportletDto) {
        return getTableContent(reportletDataService.getReportletData(reportletDto), reportletDto.getUserData());
    }

    /**
     * Every row is columns.size() + 1 cells wide, and any cell nothing writes stays null. A data
     * point's x is its category index, so x = 2 lands in cell 3; an x outside 0 to size - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    static String[][] getTableContent(ReportletDataDto data, String calculations) {
        List<String> columns = data.getCategories();
        List<String[]> rows = new ArrayList<>();
        String[] header = new String[columns.size() + 1];
        header[0] = "";
        for (int i = 0; i < columns.size(); i++) {
            header[i + 1] = columns.get(i);
        }
        rows.add(header);
        for (ReportletDataDto.Series series : data.getSeries()) {
            String[] row = new String[columns.size() + 1];
            row[0] = series.getName();
            // The cell shows the point's name, not its y; when two points in a series share an x,
            // the later one overwrites the earlier.
            for (ReportletDataDto.DataPoint point : series.getData()) {
                row[point.getX().intValue() + 1] = point.getName();
            }
            rows.add(row);
        }
        if (calculations != null && !calculations.trim().isEmpty()) {
            for (String calculation : calculations.split(";")) {
                // A definition with fewer than three parts is skipped, and parts after the third
                // are ignored. The label is kept untrimmed, while the function and entry label are
                // trimmed. For example, "Total,sum,Jan" with categories [Jan, Feb] gives ["Total",
                // the sum of Jan's values, null]. An entry label that matches no category still
                // adds a row that holds only the label.
                String[] parts = calculation.split(",");
                if (parts.length > 2) {
                    String[] row = new String[columns.size() + 1];
                    row[0] = parts[0];
                    int column = columns.indexOf(parts[2].trim());
                    if (column >= 0) {
                        row[column + 1] = calculate(parts[1].trim(), data.getSeries(), column);
                    }
                    rows.add(row);
                }
            }
        }
        return rows.toArray(new String[0][]);
    }

    /**
     * Only points whose x equals the column and whose y is non-null are counted, from every
     * series. The function name is matched case-insensitively, and a name that is no
     * RollUpFunction constant makes valueOf throw, which leaves the cell null.
     */
    private static String calculate(String function, List<ReportletDataDto.Series> series, int column) {
        List<Double> numbers = new ArrayList<>();
        for (ReportletDataDto.Series row : series) {
            for (ReportletDataDto.DataPoint point : row.getData()) {
                if (point.getX().intValue() == column && point.getY() != null) {
                    numbers.add(point.getY());
                }
            }
        }
        Double result;
        try {
            result = DataSetQuery.RollUpFunction.valueOf(function.toUpperCase()).apply(numbers);
        } catch (IllegalArgumentException e) {
            result = null;
        }
        // The result is rounded half-up to three decimals, then trailing zeros are stripped. For
        // example, 2.34567 becomes "2.346" and 5.0 becomes "5". toPlainString keeps 100 as "100"
        // rather than "1E+2". A NaN or infinite result makes the BigDecimal constructor throw
        // NumberFormatException.
        return result == null ? null
                : new BigDecimal(result).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    public RendererDataHelper(ReportletDataService reportletDataService) {
        this.reportletDataService = reportletDataService;
    }
}
