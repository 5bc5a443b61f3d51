package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A report rendered and kept, with its PDF and XLS files.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ArchivedReportDto extends BaseDto {

    /**
     * The name of the archived report, given to its files when they are downloaded.
     */
    private String title;
}
