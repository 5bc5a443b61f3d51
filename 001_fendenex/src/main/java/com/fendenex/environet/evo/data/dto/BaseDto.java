/*
 * Gives entities that define their own id the audit columns and a JPA @Version counter. The
 * provider checks and bumps version on each update, so saving a stale copy fails instead of
 * overwriting newer data. equals and hashCode use only these inherited fields, never a subclass's
 * own state.
 */
package com.fendenex.environet.evo.data.dto;

import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

/**
 * Base class of the older version's persistent classes, which keep their own id: the auditing
 * fields, times in epoch milliseconds, and the version for optimistic locking.
 */
@MappedSuperclass
public abstract class BaseDto {

    private long createdDateTime;

    private long updatedDateTime;

    private String createdBy;

    private String lastUpdatedBy;

    /**
     * Only the persistence provider changes it, so it has no setter.
     */
    @Version
    private int version;

    public long getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(long createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public long getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(long updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit time into an int by XOR-ing its high and low halves; for 2^32 the
        // halves are 1 and 0, giving 1.
        result = prime * result + (int) (createdDateTime ^ (createdDateTime >>> 32));
        result = prime * result + (int) (updatedDateTime ^ (updatedDateTime >>> 32));
        result = prime * result + ((createdBy == null) ? 0 : createdBy.hashCode());
        result = prime * result + ((lastUpdatedBy == null) ? 0 : lastUpdatedBy.hashCode());
        result = prime * result + version;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact runtime classes rather than using instanceof, so objects of two different
        // subclasses never compare equal and equals stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseDto other = (BaseDto) obj;
        // Two objects of one class with the same audit values and version are equal even when
        // their ids differ, since subclass fields are not compared.
        return createdDateTime == other.createdDateTime && updatedDateTime == other.updatedDateTime
                && version == other.version && java.util.Objects.equals(createdBy, other.createdBy)
                && java.util.Objects.equals(lastUpdatedBy, other.lastUpdatedBy);
    }
}
