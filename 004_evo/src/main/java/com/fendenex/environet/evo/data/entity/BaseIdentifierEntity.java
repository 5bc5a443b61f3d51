/*
 * Gives mapped entities a string primary key of at most 36 characters, which Hibernate fills from
 * HibernateIdGenerator when the entity is persisted. Lombok's @Data adds the accessors, and equals
 * and hashCode over the id.
 */
package com.fendenex.environet.evo.data.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.GenericGenerator;

import lombok.Data;

/**
 * Base class for entities identified by a generated UUID string. The id stays null until the
 * entity is persisted; a reference to a stored entity is made by setting its id.
 */
@MappedSuperclass
@Data
public abstract class BaseIdentifierEntity {

    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "com.fendenex.environet.evo.data.HibernateIdGenerator")
    @Column(length = 36)
    private String id;

}
