package com.fendenex.environet.evo.charts.dto;

import lombok.Data;

/**
 * A chart or axis title of the chart export options.
 */
@Data
public class TitleDto {
    private String text;
}
