package com.fendenex.environet.evo.data.entity;

import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

/**
 * Base class for entities with common logic: optimistic locking for concurrency control, auditing fields, etc.
 */
@MappedSuperclass
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class BaseEntity extends BaseIdentifierEntity {

    private long createdDateTime;

    private long updatedDateTime;

    private String createdBy;

    /**
     * version has no setter, so only the persistence provider changes it. Merging a stale copy
     * fails with an optimistic lock exception.
     */
    private String lastUpdatedBy;

    /** Used for optimistic locking. */
    @Version
    @Setter(AccessLevel.NONE)
    private int version;

}
