package com.fendenex.environet.evo.jobbatch.jaxrs.entity;

import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.entity.IpScanJob;
import com.fendenex.environet.evo.jaxrs.entity.BaseResource;
import com.fendenex.environet.evo.jobbatch.firmwareupdatejob.jaxrs.entity.FirmwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.hardwarescanjob.jaxrs.entity.HardwareScanJob;
import com.fendenex.environet.evo.jobbatch.hardwareupdatejob.jaxrs.entity.HardwareUpdateJob;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The base JSON representation of a job batch resource.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(value={FirmwareUpdateJob.class, HardwareUpdateJob.class, HardwareScanJob.class, IpScanJob.class})
public class JobBatch extends BaseResource {
	
	@XmlElement
	private String batchType;
	
	// A batch built from a request reports PENDING unless a status is set.
	@XmlElement
    private String status = JobBatchStatus.PENDING.name();

	@XmlElement
	private boolean acknowledged;
	
	@XmlElement
	private String action;
	
	// Holds any Job subclass. The concrete job types are named in the class's XmlSeeAlso so JAXB
	// can bind them; a new job type must be added there too.
	@XmlElement
	private List<? extends Job> jobs;

	//////////////////////////////////////////////////////////////////
	// Getters and Setters				 						   		  	//
	//////////////////////////////////////////////////////////////////
	
	/**
	 * @return The string representation of the job type.
	 */
	public String getBatchType() {
		return batchType;
	}

	/**
	 * Sets the type of job.  Possible values are: FIRMWARE_UPDATE, HARDWARE_UPDATE, and HARDWARE_SCAN.
	 * @param batchType The type of job.
	 */
	public void setBatchType(String batchType) {
		this.batchType = batchType;
	}

    /**
     * @return The status as a string of this job batch.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status as a string of this job batch.
     * @param status The status as a string of this job batch.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**	 
	 * @return True if the successful job details have been viewed.
	 */
	public boolean isAcknowledged() {
		return acknowledged;
	}

	/**
	 * Sets whether the job details have been viewed.
	 * @param acknowledged Whether the job details have been viewed.
	 */
	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	/**
	 * @return The action to perform on the job batch (STOP or TERMINATE).  Values are not case sensitive.
	 */
	public String getAction() {
		// The service compares this value with equalsIgnoreCase, so "stop" and "STOP" act the
		// same.
		return action;
	}

	/**
	 * Sets The action to perform on the job batch (STOP or TERMINATE).  Values are not case sensitive.
	 * @param action The action to perform on the job batch (STOP or TERMINATE).  Values are not case sensitive.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * @return The list of jobs being executed as part of this batch.  The specific job classes will subclass Job.
	 */
	public List<? extends Job> getJobs() {
		return jobs;
	}

	/**
	 * Sets The list of jobs being executed as part of this batch.  The specific job classes will subclass Job.
	 * @param jobs The list of jobs being executed as part of this batch.  The specific job classes will subclass Job.
	 */
	public void setJobs(List<? extends Job> jobs) {
		this.jobs = jobs;
	}
	
	//////////////////////////////////////////////////////////////////
	// hashCode, equals, toString
	//////////////////////////////////////////////////////////////////

    @Override
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        final int prime = 31;
        // Starts from the base resource hash so inherited fields such as id and version take part.
        int result = super.hashCode();
        result = prime * result + ((batchType == null) ? 0 : batchType.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        // The same constants Boolean.hashCode uses for true and false.
        result = prime * result + (acknowledged ? 1231 : 1237);
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        // Depends on each job's hash and therefore on their mutable status and message.
        result = prime * result + ((jobs == null) ? 0 : jobs.hashCode());
        return result;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Base-resource fields must match before the batch's own fields are compared.
        if (!super.equals(obj))
            return false;
        // Exact class match, so a subclass instance never equals a plain JobBatch.
        if (getClass() != obj.getClass())
            return false;
        JobBatch other = (JobBatch) obj;
        if (batchType == null) {
            if (other.batchType != null)
                return false;
        } else if (!batchType.equals(other.batchType))
            return false;
        if (status == null) {
            if (other.status != null)
                return false;
        } else if (!status.equals(other.status))
            return false;
        if (acknowledged != other.acknowledged)
            return false;
        if (action == null) {
            if (other.action != null)
                return false;
        } else if (!action.equals(other.action))
            return false;
        if (jobs == null) {
            if (other.jobs != null)
                return false;
        } else if (!jobs.equals(other.jobs))
            return false;
        return true;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Inherited fields such as id and version are not printed.
        return "JobBatch [batchType=" + batchType + ", status=" + status + ", acknowledged=" + acknowledged
                + ", action=" + action + ", jobs=" + jobs + "]";
    }
}
