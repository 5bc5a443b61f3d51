package com.fendenex.environet.evo.jobbatch.jaxrs.entity;

import com.fendenex.environet.evo.jobbatch.svc.JobStatus;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The base JSON representation of a job.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Job {

	/**
	 * Serialized as a JSON element, as are all fields below; field access means the getters and
	 * setters play no part in binding.
	 */
	@XmlElement
	private long id;

    @XmlElement (name="creator")
    private String createdBy;

	/**
	 * New jobs start as PENDING, so a job built from a request reports pending until the service
	 * copies the stored status onto it.
	 */
	@XmlElement
	private String status = JobStatus.PENDING.name();
	
	@XmlElement
	private String message;

	@XmlElement
	private Date statusTime;

	@XmlElement
	private String sequentialProcessingGroup;

	//////////////////////////////////////////////////////////////////
	// Abstract Methods
	//////////////////////////////////////////////////////////////////

	/**
	 * Returns the unique ID of the job.
	 * @return The unique ID of the job.
	 */
	public abstract String getUniqueId();

	//////////////////////////////////////////////////////////////////
	// Getters and Setters
	//////////////////////////////////////////////////////////////////

	/**
	 * @return The ID of the job.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the ID of the job.
	 * @param id The ID of the job.
	 */
	public void setId(long id) {
		this.id = id;
	}

    /**
     * Returns the status of the job as a string
     * @return The status of the job as a string.
     */
    public synchronized String getStatus() {
        // Status and message accessors lock on the job, while the other fields do not. Two
        // separate calls can still see values from different updates.
        return status;
    }

    /**
     * Sets the status of the job as a string
     * @param status The status of the job as a string.
     */
    public synchronized void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return The message containing information about the job.
     */
    public synchronized String getMessage() {
        return message;
    }

    /**
     * Sets the message containing information about the job.
     * @param message The message containing information about the job.
     */
    public synchronized void setMessage(String message) {
        this.message = message;
    }

	/**
	 * Returns the date/time the status of the job was last changed.
	 * @return The date/time the status of the job was last changed.
	 */
	public Date getStatusTime() {
		return statusTime;
	}

	/**
	 * Sets the date/time the status of the job was last changed.
	 * @param statusTime The date/time the status of the job was last changed.
	 */
	public void setStatusTime(Date statusTime) {
		this.statusTime = statusTime;
	}

	/**
	 * Returns the sequential processing group to which this job belongs.
	 * @return The sequential processing group to which this job belongs.
	 */
	public String getSequentialProcessingGroup( ) {
		return sequentialProcessingGroup;
	}

	/**
	 * Sets the sequential processing group to which this job belongs.
	 * @param sequentialProcessingGroup The sequential processing group to which this job belongs.
	 */
	public void setSequentialProcessingGroup( String sequentialProcessingGroup ) {
		this.sequentialProcessingGroup = sequentialProcessingGroup;
	}

	/**
	 * Get job creator.
	 * @return the job creator.
	 */
	public String getCreatedBy() {
	    return createdBy;
	}

	/**
	 * Sets job creator.
	 * @param createdBy The job creator.
	 */
	public void setCreatedBy(String createdBy) {
	    this.createdBy = createdBy;
	}

	//////////////////////////////////////////////////////////////////
	// hashCode, equals, toString
	//////////////////////////////////////////////////////////////////

    @Override
    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Every field feeds the hash, including the mutable status and message. A job changed
        // after it goes into a hashed collection will no longer be found there.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((createdBy == null) ? 0 : createdBy.hashCode());
        // Folds the high 32 bits of the id into the low ones, so ids differing only above bit 31
        // still hash apart; for example, id 1L<<32 contributes 1.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + ((sequentialProcessingGroup == null) ? 0 : sequentialProcessingGroup.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((statusTime == null) ? 0 : statusTime.hashCode());
        return result;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: two different job subclasses are never equal, even with identical
        // base fields.
        if (getClass() != obj.getClass())
            return false;
        Job other = (Job) obj;
        if ( createdBy == null ) {
            if ( other.createdBy != null ) {
                return false;
            }
        }
        else if ( !createdBy.equals( other.createdBy ) ) {
            return false;
        }
        if (id != other.id)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if ( sequentialProcessingGroup == null ) {
        	if ( other.sequentialProcessingGroup != null ) {
        		return false;
        	}
        }
        else if ( !sequentialProcessingGroup.equals( other.sequentialProcessingGroup ) ) {
        	return false;
        }
		// Status is read here without the lock its accessors use.
		if ( this.status == null ) {
            if ( other.status != null ) {
                return false;
            }
        }
		else if ( !this.status.equals( other.status ) ) {
            return false;
        }
        if (statusTime == null) {
            if (other.statusTime != null)
                return false;
        } else if (!statusTime.equals(other.statusTime))
            return false;
        return true;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Lists only the base fields; subclass details do not appear.
        return "Job [id=" + id + ", createdBy=" + createdBy + ", status=" + status + ", message=" + message
                + ", statusTime=" + statusTime + ", sequentialProcessingGroup=" + sequentialProcessingGroup + "]";
    }
}
