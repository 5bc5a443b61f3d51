/*
 * Carries a job batch and its jobs to and from clients, as XML through JAXB or as JSON through
 * Jackson. The nested deserializer reads the JSON form in two passes: first the batch's own
 * fields, then each job as the class its batch type selects. This way a backup batch's jobs arrive
 * as BackupJobDto with their backup fields filled, not as bare JobDto's.
 */
package com.fendenex.environet.evo.jobbatch.jaxrs.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
@JsonDeserialize(using = JobBatchDto.JobsOfBatchTypeDeserializer.class)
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

    /**
     * When read from JSON, each element's runtime class is the job class of the batch's type.
     */
    private List<JobDto> jobs;

    /**
     * Reads a batch from JSON with each job as the job class of the batch's type, which JSON does
     * not name (the XML binding knows the classes from JobDto's @XmlSeeAlso). Jobs of an unknown
     * type stay plain JobDto's.
     */
    static class JobsOfBatchTypeDeserializer extends JsonDeserializer<JobBatchDto> {

        /**
         * Gives the job class for each batch type whose jobs carry their own fields; Map.of makes
         * it immutable.
         */
        private static final Map<JobBatchType, Class<? extends JobDto>> JOB_CLASSES = Map.of(
                JobBatchType.BACKUP, BackupJobDto.class,
                JobBatchType.VALIDATE_POINTS, ValidatePointsJobDto.class,
                JobBatchType.HARDWARE_SCAN, HardwareScanJob.class,
                JobBatchType.HARDWARE_UPDATE, HardwareUpdateJob.class,
                JobBatchType.FIRMWARE_UPDATE, FirmwareUpdateJob.class);

        /**
         * The batch's other fields, read as Jackson reads any bean.
         */
        @JsonDeserialize(using = JsonDeserializer.None.class)
        static class BatchFields extends JobBatchDto {
        }

        @Override
        public JobBatchDto deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // The whole batch is read into a tree first, so the jobs can be bound after batchType
            // is known, whatever order the fields come in.
            ObjectNode batchNode = parser.readValueAsTree();
            // Taken out so the default bean reading of the other fields never binds jobs; when the
            // field is absent this returns null.
            JsonNode jobNodes = batchNode.remove("jobs");
            // BatchFields turns this deserializer off, so Jackson's default reading fills the
            // fields without calling back into this method; the object returned is a BatchFields,
            // which is a JobBatchDto.
            JobBatchDto jobBatch = parser.getCodec().treeToValue(batchNode, BatchFields.class);
            // Both an absent field and an explicit "jobs": null leave jobs null rather than an
            // empty list.
            if (jobNodes != null && !jobNodes.isNull()) {
                JobBatchType jobBatchType = JobBatchType.lookup(jobBatch.getBatchType());
                // For example, batchType "BACKUP" gives BackupJobDto, so each job's backupName and
                // includeHistories are bound; when lookup gives null, the jobs keep only JobDto's
                // fields.
                Class<? extends JobDto> jobClass = jobBatchType == null ? JobDto.class : JOB_CLASSES.get(jobBatchType);
                List<JobDto> jobs = new ArrayList<>();
                // An empty jobs array gives an empty list.
                for (JsonNode jobNode : jobNodes) {
                    jobs.add(parser.getCodec().treeToValue(jobNode, jobClass));
                }
                jobBatch.setJobs(jobs);
            }
            return jobBatch;
        }
    }
}
