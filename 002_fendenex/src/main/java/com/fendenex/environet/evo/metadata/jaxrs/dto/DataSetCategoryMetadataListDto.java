package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * List of datasetCategories metadata.
 *
 * Jaxrs entity for list of data set category metadata items.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class DataSetCategoryMetadataListDto {
    /**
     * Field access means JAXB writes each list entry as a repeated element named after this field.
     */
    private List<DataSetCategoryMetadataDto> dataSetCategoryMetadatas;
}
