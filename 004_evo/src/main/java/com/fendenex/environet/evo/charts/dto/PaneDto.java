/*
 * Gauge pane options for HighchartsDto.pane; addBackground appends background bands one at a time.
 */
package com.fendenex.environet.evo.charts.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The pane of a gauge: the angles its dial spans and its background bands.
 */
@Data
public class PaneDto {
    /**
     * Dial start and end angles in degrees; for example, -150 and 150 give a 300-degree dial.
     */
    private Integer startAngle;
    private Integer endAngle;
    private List<BackgroundDto> background;

    /**
     * Appends a background band, creating the list on first use.
     */
    public void addBackground(BackgroundDto backgroundDto) {
        if (background == null) {
            background = new ArrayList<>();
        }
        background.add(backgroundDto);
    }
}
