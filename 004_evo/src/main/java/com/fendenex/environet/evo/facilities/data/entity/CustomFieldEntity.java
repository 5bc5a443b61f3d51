/*
 * Abstract base for custom field values stored in one table. A subclass only adds a discriminator
 * value, and the owner's one-to-many join column writes the link to the owner.
 */
package com.fendenex.environet.evo.facilities.data.entity;

import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The value of one custom field of one record. Each kind of owner has its own subclass (for
 * example TenantEntity.TenantCustomField); all are stored in one table, told apart by the
 * discriminator column and linked to their owner by the owner's join column.
 */
@Entity
@Table(name = "custom_field")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class CustomFieldEntity extends BaseIdentifierEntity {

    /**
     * The field's definition, which gives its name.
     */
    @ManyToOne
    @JoinColumn(name = "domain_id")
    private CustomFieldDomainEntity domain;

    /**
     * The value is kept as a string, whatever kind of data the field holds.
     */
    private String value;
}
