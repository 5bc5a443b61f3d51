/*
 * Transfer form of a reportlet's computed output, with three nested types: Series holding
 * DataPoints, and Range. The index accessors return null instead of throwing, so callers can probe
 * positions safely.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The computed content of a reportlet: data series for charts and tables, or a single string for
 * value and text reportlets, with the range its values are judged against.
 */
@Data
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletDataDto {

    /**
     * Category names of the x axis; a point's x is the index of its category.
     */
    private List<String> categories;

    /**
     * getSeriesAtIndex indexes into this list.
     */
    private List<Series> series;

    /**
     * May be null when no range applies.
     */
    private Range range;

    /**
     * Used instead of the series for value and text reportlets.
     */
    private String stringData;

    /**
     * Display names of the data sets left out for lack of data.
     */
    private List<String> ignoredDataSets;

    /**
     * Returns the series at the given index, or null when there is no such series.
     */
    public Series getSeriesAtIndex(int index) {
        // With two series, index 1 gives the second, while 2 or -1 gives null; a null list gives
        // null for every index.
        if (series == null || index < 0 || index >= series.size()) {
            return null;
        }
        return series.get(index);
    }

    /**
     * One named series of data points.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Series {
        private String name;
        private List<DataPoint> data;

        /**
         * Returns the data point at the given index, or null when there is no such point.
         */
        public DataPoint getDataPointAtIndex(int index) {
            // The same bounds rule as getSeriesAtIndex, applied to this series' points.
            if (data == null || index < 0 || index >= data.size()) {
                return null;
            }
            return data.get(index);
        }
    }

    /**
     * One point of a series. x is a category index or a time in epoch milliseconds, depending on
     * the chart.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DataPoint {
        private String name;
        /**
         * Boxed, so a point may lack x or y.
         */
        private Double x;
        private Double y;
    }

    /**
     * The display range of the values and their warning and error thresholds; any bound may be
     * null.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Range {
        /**
         * Boxed, so an unset bound stays null instead of 0.
         */
        private Double minRange;
        private Double maxRange;
        private Double warnLow;
        private Double warnHigh;
        private Double errorLow;
        private Double errorHigh;
    }
}
