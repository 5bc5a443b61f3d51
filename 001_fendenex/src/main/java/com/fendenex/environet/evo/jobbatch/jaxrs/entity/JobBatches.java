/*
 * Wraps a list of JobBatch resources in a PagedList subclass so the batches can be bound and
 * returned as one paged resource. Equality and hashing extend those of the superclass with the
 * list.
 */
package com.fendenex.environet.evo.jobbatch.jaxrs.entity;

import com.fendenex.environet.evo.jaxrs.entity.PagedList;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A paged list of JobBatch resources.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JobBatches extends PagedList {

	public JobBatches() {
	}
	
	/**
	 * Keeps the caller's list reference; later changes to that list show through this object.
	 */
	public JobBatches(List<JobBatch> jobBatches) {
		super();
		this.jobBatches = jobBatches;
	}

	/**
	 * Field access is set on the class, so the field itself, not its getter, is what gets bound.
	 */
	@XmlElement
	private List<JobBatch> jobBatches;
	
	/**
	 * @return The JobBatches in the paged list.
	 */
	public List<JobBatch> getJobBatches() {
		return jobBatches;
	}

	/**
	 * Sets The JobBatches in the paged list.
	 * @param jobBatches The JobBatches in the paged list.
	 */
	public void setJobBatches(List<JobBatch> jobBatches) {
		this.jobBatches = jobBatches;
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
        // Starting from the superclass hash keeps the paging fields in the result.
        int result = super.hashCode();
        result = prime * result + ((jobBatches == null) ? 0 : jobBatches.hashCode());
        return result;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class match, so an instance of a subclass never equals a JobBatches.
        if (getClass() != obj.getClass())
            return false;
        JobBatches other = (JobBatches) obj;
        // Two null lists count as equal; otherwise List.equals compares the elements in order.
        if (jobBatches == null) {
            if (other.jobBatches != null)
                return false;
        } else if (!jobBatches.equals(other.jobBatches))
            return false;
        return true;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Only the list is printed; the inherited paging fields are left out.
        return "JobBatches [jobBatches=" + jobBatches + "]";
    }
}
