/*
 * Describes one legend entry of a view: a query category, an entry name, an optional numeric data
 * range and a colour scale. Each string limit is 255 characters, with its own message key.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.EVO)
public class ViewLegendDto {

    private String id;

    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    private String name;

    private DataSetQuery.Category category;

    @Size(max = 255, message = "{ENTRY_NAME_INVALID_LENGTH}")
    private String entryName;

    /**
     * Nullable bounds; no check here ties min to max.
     */
    private Double dataRangeMin;

    private Double dataRangeMax;

    @Size(max = 255, message = "{COLOR_SCALE_INVALID_LENGTH}")
    private String colorScale;
}
