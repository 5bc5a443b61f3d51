package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A batch of jobs run together in the background.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobBatchDto extends BaseDto {

    private String batchName;

    /**
     * Name of a JobBatchType constant.
     */
    private String batchType;

    /**
     * Name of a JobBatchStatus constant.
     */
    private String status;

    /**
     * Whether the outcome of the batch has been seen.
     */
    private boolean acknowledged;

    /**
     * Action asked of a running batch on update: STOP or TERMINATE, in any case.
     */
    private String action;

    private List<JobDto> jobs;
}
