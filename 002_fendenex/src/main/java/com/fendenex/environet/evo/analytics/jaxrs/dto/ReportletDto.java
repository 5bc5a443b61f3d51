/*
 * A reportlet definition: title, group, chart type, free content, axis labels and a list of data
 * definitions. Each definition names a category, a filter for its data sets and the entries to
 * read, in the same text forms as the query parameters.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A reportlet: one chart, table or text element of a report or dashboard, with the data
 * definitions its content is computed from.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportletDto extends BaseDto {

    private String title;

    /**
     * The group the reportlet is listed under; the reportlets' metadata lists the groups in use.
     */
    private String groupName;

    /**
     * Name of an analytics ReportletChartType constant, in any case.
     */
    private String chartType;

    /**
     * Free content of the reportlet: the text of a text reportlet, the image of an image
     * reportlet, or the summary calculations of a table.
     */
    private String userData;

    /**
     * Caption of the horizontal axis; yAxis1Label is that of the first vertical axis.
     */
    private String xAxisLabel;

    private String yAxis1Label;

    /**
     * Each definition is a separate data source; a reportlet can draw on several categories.
     */
    private List<DataDefinition> dataDefinitions;

    /**
     * One source of the reportlet's data.
     */
    @Data
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DataDefinition {

        /**
         * Data set category the data comes from.
         */
        private String category;

        /**
         * The data sets of the category to use: a $filter of the query parameters (see
         * QueryBuilder); all data sets of the category when null.
         */
        private String filter;

        /**
         * The entries of each data set to use, as the "entries" query parameter of a data set
         * query (see DataSetQueryBuilder).
         */
        private String entries;
    }
}
