/*
 * Collects the outcome of a batch operation as a JAXB root element serialized by field, with
 * Lombok accessors. Callers set the counts and the job batch id directly and append the items
 * produced to results. They record per-item messages through the three add methods, each of which
 * wraps the id, name and text in a BatchMessage and appends it to its own list.
 */
package com.fendenex.environet.evo.jaxrs.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of an operation on a batch of items: how many the request matched, how many were
 * processed, the items made, and a message per item that failed or is worth telling.
 */
@Data
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class BatchResultDto {

    private int numberMatched;

    private int numberProcessed;

    /**
     * The job batch that goes on with the work, when the operation runs in the background.
     */
    private String jobBatchId;

    /**
     * The four lists start empty rather than null, so the add methods and callers can append
     * without checks; a setter can still replace a list with null.
     */
    private List<BaseDto> results = new ArrayList<>();

    private List<BatchMessage> errorMessages = new ArrayList<>();

    private List<BatchMessage> warningMessages = new ArrayList<>();

    private List<BatchMessage> infoMessages = new ArrayList<>();

    public void addErrorMessage(String id, String name, String message) {
        errorMessages.add(new BatchMessage(id, name, message));
    }

    public void addWarningMessage(String id, String name, String message) {
        warningMessages.add(new BatchMessage(id, name, message));
    }

    public void addInfoMessage(String id, String name, String message) {
        infoMessages.add(new BatchMessage(id, name, message));
    }

    /**
     * A message about one item of the batch: its id (null when it has none yet) and its name.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @XmlAccessorType(value = XmlAccessType.FIELD)
    public static class BatchMessage {

        private String id;

        private String name;

        private String message;

    }

}
